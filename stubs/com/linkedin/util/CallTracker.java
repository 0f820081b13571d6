package com.linkedin.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.xeril.util.clock.Clock;

/**
 * Stand-in for the outside com.linkedin.util.CallTracker, which could not be had: counts the calls
 * started and ended, their errors and durations, for the interval in progress and since the last
 * reset. An interval starts at construction or reset and the next begins every interval ms.
 */
public class CallTracker
{
  private final long _interval;
  private final Clock _clock;

  private long _lastResetTime;
  private long _intervalStartTime;
  private long _lastCallStartTime;
  /** Start times of the calls started and not ended. */
  private final List<Long> _outstandingStartTimes = new ArrayList<Long>();
  /** Start times of the last second, oldest first. */
  private final Deque<Long> _recentStartTimes = new ArrayDeque<Long>();
  /** Durations of the calls ended in the interval. */
  private final List<Long> _callTimes = new ArrayList<Long>();
  private int _callCount;
  private int _callStartCount;
  private int _errorCount;
  private int _concurrentMax;
  private long _callCountTotal;
  private long _callStartCountTotal;
  private long _errorCountTotal;

  public CallTracker(long interval, Clock clock)
  {
    _interval = interval;
    _clock = clock;
    clear();
  }

  public long getInterval()
  {
    return _interval;
  }

  /**
   * @return the start time, to hand to endCall or endCallWithError.
   */
  public synchronized long startCall()
  {
    long now = rollInterval();
    _outstandingStartTimes.add(now);
    _recentStartTimes.addLast(now);
    _lastCallStartTime = now;
    _callStartCount++;
    _callStartCountTotal++;
    _concurrentMax = Math.max(_concurrentMax, _outstandingStartTimes.size());
    return now;
  }

  public synchronized void endCall(long startTime)
  {
    finishCall(startTime);
  }

  public synchronized void endCallWithError(long startTime)
  {
    finishCall(startTime);
    countError();
  }

  /**
   * Counts an error in the interval and since the last reset, without ending a call.
   */
  synchronized void countError()
  {
    rollInterval();
    _errorCount++;
    _errorCountTotal++;
  }

  private void finishCall(long startTime)
  {
    long now = rollInterval();
    _outstandingStartTimes.remove(Long.valueOf(startTime));
    _callTimes.add(now - startTime);
    _callCount++;
    _callCountTotal++;
  }

  public synchronized void reset()
  {
    clear();
  }

  private void clear()
  {
    _lastResetTime = _clock.currentTimeMillis();
    _outstandingStartTimes.clear();
    _recentStartTimes.clear();
    _callCountTotal = 0;
    _callStartCountTotal = 0;
    _errorCountTotal = 0;
    startInterval(_lastResetTime);
  }

  private void startInterval(long startTime)
  {
    _intervalStartTime = startTime;
    _callTimes.clear();
    _callCount = 0;
    _callStartCount = 0;
    _errorCount = 0;
    _concurrentMax = _outstandingStartTimes.size();
  }

  /**
   * Starts the interval that holds the current time, if the one in progress has ended.
   *
   * @return the current time.
   */
  private long rollInterval()
  {
    long now = _clock.currentTimeMillis();
    if (now >= _intervalStartTime + _interval)
    {
      startInterval(_intervalStartTime + (now - _intervalStartTime) / _interval * _interval);
    }
    return now;
  }

  public synchronized long getLastResetTime()
  {
    return _lastResetTime;
  }

  public synchronized CallStats getCallStats()
  {
    return new CallStats(this, rollInterval());
  }

  public synchronized int getCurrentConcurrency()
  {
    return _outstandingStartTimes.size();
  }

  public synchronized long getCurrentCallCountTotal()
  {
    return _callCountTotal;
  }

  public synchronized long getCurrentCallStartCountTotal()
  {
    return _callStartCountTotal;
  }

  public synchronized long getCurrentErrorCountTotal()
  {
    return _errorCountTotal;
  }

  public synchronized int getCallStartsInLastSecond()
  {
    long now = _clock.currentTimeMillis();
    while (!_recentStartTimes.isEmpty() && _recentStartTimes.peekFirst() <= now - 1000)
    {
      _recentStartTimes.removeFirst();
    }
    return _recentStartTimes.size();
  }

  /**
   * @return ms since the last call start, or -1 when no call started since the last reset.
   */
  public synchronized long getTimeSinceLastCallStart()
  {
    return _callStartCountTotal == 0 ? -1 : _clock.currentTimeMillis() - _lastCallStartTime;
  }

  /**
   * The tracker's values at one moment; later calls on the tracker do not change them.
   */
  public static class CallStats
  {
    private final long _intervalEndTime;
    private final int _callCount;
    private final long _callCountTotal;
    private final int _callStartCount;
    private final long _callStartCountTotal;
    private final int _errorCount;
    private final long _errorCountTotal;
    private final int _concurrentMax;
    private final int _outstandingCount;
    private final long _outstandingStartTimeAvg;
    private final CallTimeStats _callTimeStats;

    private CallStats(CallTracker tracker, long now)
    {
      _intervalEndTime = tracker._intervalStartTime + tracker._interval;
      _callCount = tracker._callCount;
      _callCountTotal = tracker._callCountTotal;
      _callStartCount = tracker._callStartCount;
      _callStartCountTotal = tracker._callStartCountTotal;
      _errorCount = tracker._errorCount;
      _errorCountTotal = tracker._errorCountTotal;
      _concurrentMax = tracker._concurrentMax;
      _outstandingCount = tracker._outstandingStartTimes.size();
      long ageSum = 0;
      for (long startTime : tracker._outstandingStartTimes)
      {
        ageSum += now - startTime;
      }
      _outstandingStartTimeAvg = _outstandingCount == 0 ? 0 : ageSum / _outstandingCount;
      _callTimeStats = new CallTimeStats(tracker._callTimes);
    }

    public long getIntervalEndTime()
    {
      return _intervalEndTime;
    }

    public int getCallCount()
    {
      return _callCount;
    }

    public long getCallCountTotal()
    {
      return _callCountTotal;
    }

    public int getCallStartCount()
    {
      return _callStartCount;
    }

    public long getCallStartCountTotal()
    {
      return _callStartCountTotal;
    }

    public int getErrorCount()
    {
      return _errorCount;
    }

    public long getErrorCountTotal()
    {
      return _errorCountTotal;
    }

    /**
     * @return errors per ended call in the interval, 0 when no call ended.
     */
    public double getErrorRate()
    {
      return _callCount == 0 ? 0 : (double) _errorCount / _callCount;
    }

    public int getConcurrentMax()
    {
      return _concurrentMax;
    }

    public long getOutstandingStartTimeAvg()
    {
      return _outstandingStartTimeAvg;
    }

    public int getOutstandingCount()
    {
      return _outstandingCount;
    }

    public CallTimeStats getCallTimeStats()
    {
      return _callTimeStats;
    }
  }

  /**
   * Statistics of the durations, in ms, of the calls ended in an interval; all 0 when there are
   * none. Percentiles are taken by nearest rank.
   */
  public static class CallTimeStats
  {
    private final long[] _sortedTimes;
    private final double _average;
    private final double _standardDeviation;

    private CallTimeStats(List<Long> callTimes)
    {
      _sortedTimes = callTimes.stream().mapToLong(Long::longValue).sorted().toArray();
      double sum = 0;
      for (long time : _sortedTimes)
      {
        sum += time;
      }
      _average = _sortedTimes.length == 0 ? 0 : sum / _sortedTimes.length;
      double squares = 0;
      for (long time : _sortedTimes)
      {
        squares += (time - _average) * (time - _average);
      }
      _standardDeviation = _sortedTimes.length == 0 ? 0 : Math.sqrt(squares / _sortedTimes.length);
    }

    public double getAverage()
    {
      return _average;
    }

    public double getStandardDeviation()
    {
      return _standardDeviation;
    }

    public long getMinimum()
    {
      return _sortedTimes.length == 0 ? 0 : _sortedTimes[0];
    }

    public long getMaximum()
    {
      return _sortedTimes.length == 0 ? 0 : _sortedTimes[_sortedTimes.length - 1];
    }

    public long get50Pct()
    {
      return getPercentile(50);
    }

    public long get90Pct()
    {
      return getPercentile(90);
    }

    public long get95Pct()
    {
      return getPercentile(95);
    }

    public long get99Pct()
    {
      return getPercentile(99);
    }

    private long getPercentile(int percent)
    {
      int rank = (int) Math.ceil(percent / 100.0 * _sortedTimes.length);
      return rank == 0 ? 0 : _sortedTimes[rank - 1];
    }
  }
}
