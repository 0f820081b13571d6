package org.xeril.util;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the outside org.xeril.util.Utils, which could not be had: the emptiness checks and
 * the joining of a collection that the sensors call. Null counts as empty.
 */
public class Utils
{
  public static boolean isEmptyCollection(Collection<?> collection)
  {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmptyString(String string)
  {
    return string == null || string.isEmpty();
  }

  public static boolean isEmptyMap(Map<?, ?> map)
  {
    return map == null || map.isEmpty();
  }

  public static String joinAsString(Collection<?> collection, String separator)
  {
    return collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
  }
}
