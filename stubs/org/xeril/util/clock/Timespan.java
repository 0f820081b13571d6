package org.xeril.util.clock;

/**
 * Stand-in for the outside org.xeril.util.clock.Timespan, which could not be had: a duration in
 * milliseconds written as its non-zero units, largest first, e.g. 90500 gives "1m30s500ms".
 */
public class Timespan
{
  private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L, 1L};
  private static final String[] UNIT_NAMES = {"d", "h", "m", "s", "ms"};

  private final long _millis;

  public Timespan(long millis)
  {
    _millis = millis;
  }

  public static Timespan milliseconds(long millis)
  {
    return new Timespan(millis);
  }

  public String getCanonicalString()
  {
    if (_millis == 0)
    {
      return "0ms";
    }
    StringBuilder text = new StringBuilder();
    long rest = _millis;
    for (int i = 0; i < UNIT_MILLIS.length; i++)
    {
      long count = rest / UNIT_MILLIS[i];
      rest %= UNIT_MILLIS[i];
      if (count != 0)
      {
        text.append(count).append(UNIT_NAMES[i]);
      }
    }
    return text.toString();
  }

  @Override
  public String toString()
  {
    return getCanonicalString();
  }
}
