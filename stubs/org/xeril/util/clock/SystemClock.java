package org.xeril.util.clock;

/**
 * Stand-in for the outside org.xeril.util.clock.SystemClock, which could not be had: the clock
 * of the system time.
 */
public class SystemClock implements Clock
{
  private static final SystemClock INSTANCE = new SystemClock();

  public static SystemClock instance()
  {
    return INSTANCE;
  }

  @Override
  public long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }
}
