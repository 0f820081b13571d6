package com.linkedin.util.concurrent;

import com.linkedin.util.QueueInstrumentation;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.xeril.util.clock.Clock;

/**
 * Stand-in for the outside com.linkedin.util.concurrent.ThreadPoolInstrumentation, which could not
 * be had: runs tasks on an executor, counting each as enqueued when handed in and as dequeued when
 * a worker starts it, and reads the executor's pool and queue sizes. A rejected task leaves the
 * queue at once and counts as an error. The maxima and minimum are of the values seen since reset.
 */
public class ThreadPoolInstrumentation extends QueueInstrumentation
{
  private final ThreadPoolExecutor _executor;
  private int _activeCountMax;
  private int _queueSizeMax;
  private int _remainingCapacityMin;

  public ThreadPoolInstrumentation(ThreadPoolExecutor executor, long interval, Clock clock)
  {
    super(interval, clock);
    _executor = executor;
    reset();
  }

  /**
   * @throws RejectedExecutionException when the executor rejects the task.
   */
  public void execute(final Runnable task)
  {
    final long enqueueTime = enqueue();
    try
    {
      _executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          dequeue(enqueueTime);
          sample();
          task.run();
        }
      });
    }
    catch (RejectedExecutionException exc)
    {
      dequeue(enqueueTime);
      error();
      throw exc;
    }
    sample();
  }

  @Override
  public synchronized void reset()
  {
    super.reset();
    _activeCountMax = 0;
    _queueSizeMax = 0;
    _remainingCapacityMin = Integer.MAX_VALUE;
    sample();
  }

  private synchronized void sample()
  {
    _activeCountMax = Math.max(_activeCountMax, _executor.getActiveCount());
    _queueSizeMax = Math.max(_queueSizeMax, _executor.getQueue().size());
    _remainingCapacityMin = Math.min(_remainingCapacityMin, _executor.getQueue().remainingCapacity());
  }

  public int getThreadPoolMaximumSize()
  {
    return _executor.getMaximumPoolSize();
  }

  public int getCurrentThreadPoolActiveCount()
  {
    return _executor.getActiveCount();
  }

  public synchronized int getThreadPoolActiveCountMax()
  {
    sample();
    return _activeCountMax;
  }

  public int getCurrentThreadPoolSize()
  {
    return _executor.getPoolSize();
  }

  public int getThreadPoolSizeMax()
  {
    return _executor.getLargestPoolSize();
  }

  public int getCurrentThreadPoolQueueSize()
  {
    return _executor.getQueue().size();
  }

  public synchronized int getThreadPoolQueueSizeMax()
  {
    sample();
    return _queueSizeMax;
  }

  public int getCurrentThreadPoolRemainingCapacity()
  {
    return _executor.getQueue().remainingCapacity();
  }

  public synchronized int getThreadPoolRemainingCapacityMin()
  {
    sample();
    return _remainingCapacityMin;
  }
}
