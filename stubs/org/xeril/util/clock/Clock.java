package org.xeril.util.clock;

/**
 * Stand-in for the outside org.xeril.util.clock.Clock, which could not be had: the source of the
 * current time in milliseconds.
 */
public interface Clock
{
  long currentTimeMillis();
}
