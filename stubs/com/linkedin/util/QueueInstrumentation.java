package com.linkedin.util;

import org.xeril.util.clock.Clock;

/**
 * Stand-in for the outside com.linkedin.util.QueueInstrumentation, which could not be had: counts
 * a queue's traffic on a CallTracker, where an enqueue is a call start, a dequeue a call end with
 * the wait as its call time, and the queue size the concurrency.
 */
public class QueueInstrumentation
{
  private final CallTracker _tracker;
  private final Clock _clock;

  public QueueInstrumentation(long interval, Clock clock)
  {
    _tracker = new CallTracker(interval, clock);
    _clock = clock;
  }

  /**
   * @return the enqueue time, to hand to dequeue.
   */
  public long enqueue()
  {
    return _tracker.startCall();
  }

  public void dequeue(long enqueueTime)
  {
    _tracker.endCall(enqueueTime);
  }

  public void error()
  {
    _tracker.countError();
  }

  public void reset()
  {
    _tracker.reset();
  }

  public long getLastResetTime()
  {
    return _tracker.getLastResetTime();
  }

  public long getInterval()
  {
    return _tracker.getInterval();
  }

  public long getIntervalEndTime()
  {
    return _tracker.getCallStats().getIntervalEndTime();
  }

  public int getCurrentQueueSize()
  {
    return _tracker.getCurrentConcurrency();
  }

  public long getCurrentEnqueueCountTotal()
  {
    return _tracker.getCurrentCallStartCountTotal();
  }

  public long getCurrentDequeueCountTotal()
  {
    return _tracker.getCurrentCallCountTotal();
  }

  public long getCurrentErrorCountTotal()
  {
    return _tracker.getCurrentErrorCountTotal();
  }

  public int getEnqueuesInLastSecond()
  {
    return _tracker.getCallStartsInLastSecond();
  }

  public int getEnqueueCount()
  {
    return _tracker.getCallStats().getCallStartCount();
  }

  public int getEnqueueCountTotal()
  {
    return (int) _tracker.getCallStats().getCallStartCountTotal();
  }

  /**
   * @return enqueues in the interval per second elapsed in it, 0 at its first ms.
   */
  public double getEnqueuesPerSecond()
  {
    CallTracker.CallStats stats = _tracker.getCallStats();
    long elapsed = _clock.currentTimeMillis() - (stats.getIntervalEndTime() - getInterval());
    return elapsed == 0 ? 0 : stats.getCallStartCount() * 1000.0 / elapsed;
  }

  public int getDequeueCount()
  {
    return _tracker.getCallStats().getCallCount();
  }

  public int getDequeueCountTotal()
  {
    return (int) _tracker.getCallStats().getCallCountTotal();
  }

  public int getErrorCount()
  {
    return _tracker.getCallStats().getErrorCount();
  }

  public int getErrorCountTotal()
  {
    return (int) _tracker.getCallStats().getErrorCountTotal();
  }

  /**
   * @return errors per enqueue in the interval, 0 when nothing was enqueued.
   */
  public double getErrorRate()
  {
    CallTracker.CallStats stats = _tracker.getCallStats();
    return stats.getCallStartCount() == 0 ? 0 : (double) stats.getErrorCount() / stats.getCallStartCount();
  }

  public int getOutstandingQueueSize()
  {
    return _tracker.getCallStats().getOutstandingCount();
  }

  public long getOutstandingEnqueueTimeAvg()
  {
    return _tracker.getCallStats().getOutstandingStartTimeAvg();
  }

  public int getQueueSizeMax()
  {
    return _tracker.getCallStats().getConcurrentMax();
  }

  public long getWaitTimeMin()
  {
    return _tracker.getCallStats().getCallTimeStats().getMinimum();
  }

  public double getWaitTimeAvg()
  {
    return _tracker.getCallStats().getCallTimeStats().getAverage();
  }

  public double getWaitTimeStdDev()
  {
    return _tracker.getCallStats().getCallTimeStats().getStandardDeviation();
  }

  public long getWaitTimeMax()
  {
    return _tracker.getCallStats().getCallTimeStats().getMaximum();
  }

  public long getWaitTime50Pct()
  {
    return _tracker.getCallStats().getCallTimeStats().get50Pct();
  }

  public long getWaitTime90Pct()
  {
    return _tracker.getCallStats().getCallTimeStats().get90Pct();
  }

  public long getWaitTime95Pct()
  {
    return _tracker.getCallStats().getCallTimeStats().get95Pct();
  }

  public long getWaitTime99Pct()
  {
    return _tracker.getCallStats().getCallTimeStats().get99Pct();
  }

  public long getTimeSinceLastEnqueue()
  {
    return _tracker.getTimeSinceLastCallStart();
  }
}
