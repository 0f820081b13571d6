package com.linkedin.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the outside com.linkedin.util.CallTrackerMap, which could not be had: call trackers
 * by key, which share one interval.
 */
public class CallTrackerMap<C extends CallTracker> extends ConcurrentHashMap<String, C>
{
  private final long _interval;

  public CallTrackerMap(long interval)
  {
    _interval = interval;
  }

  public long getInterval()
  {
    return _interval;
  }
}
