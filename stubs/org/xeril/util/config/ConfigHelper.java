package org.xeril.util.config;

/**
 * Stand-in for the outside org.xeril.util.config.ConfigHelper, which could not be had: the check
 * that a required configuration setting was given.
 */
public class ConfigHelper
{
  /**
   * Returns the value; a null value means a required setting is missing and throws.
   */
  public static <T> T getRequired(T value)
  {
    if (value == null)
    {
      throw new IllegalStateException("A required setting is missing");
    }
    return value;
  }
}
