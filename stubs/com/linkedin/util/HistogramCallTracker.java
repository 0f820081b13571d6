package com.linkedin.util;

import java.util.HashMap;
import java.util.Map;

import org.xeril.util.clock.Clock;

/**
 * Stand-in for the outside com.linkedin.util.HistogramCallTracker, which could not be had: a
 * CallTracker that also counts the calls ended since the last reset by bucket. A call ended
 * normally falls in a bucket by its duration in ms ("0-100", "100-500", "500-1000", "1000-5000",
 * "5000+", lower bound inclusive); one ended with an error in "ERROR" or in the bucket named.
 */
public class HistogramCallTracker extends CallTracker
{
  private final Clock _clock;
  private final Map<String, Long> _bucketCounts = new HashMap<String, Long>();

  public HistogramCallTracker(long interval, Clock clock)
  {
    super(interval, clock);
    _clock = clock;
  }

  @Override
  public synchronized void endCall(long startTime)
  {
    super.endCall(startTime);
    countBucket(getDurationBucket(_clock.currentTimeMillis() - startTime));
  }

  @Override
  public void endCallWithError(long startTime)
  {
    endCallWithError(startTime, "ERROR");
  }

  /**
   * @param errorBucket "ERROR", "EXCEPTION" or "EXPIRY"
   */
  public synchronized void endCallWithError(long startTime, String errorBucket)
  {
    super.endCallWithError(startTime);
    countBucket(errorBucket);
  }

  /**
   * @return the calls ended in the bucket since the last reset, 0 for an unknown bucket.
   */
  public synchronized long getCallsForBucket(String bucket)
  {
    return _bucketCounts.getOrDefault(bucket, 0L);
  }

  @Override
  public synchronized void reset()
  {
    super.reset();
    _bucketCounts.clear();
  }

  private void countBucket(String bucket)
  {
    _bucketCounts.merge(bucket, 1L, Long::sum);
  }

  private static String getDurationBucket(long duration)
  {
    if (duration < 100)
    {
      return "0-100";
    }
    else if (duration < 500)
    {
      return "100-500";
    }
    else if (duration < 1000)
    {
      return "500-1000";
    }
    else if (duration < 5000)
    {
      return "1000-5000";
    }
    return "5000+";
  }
}
