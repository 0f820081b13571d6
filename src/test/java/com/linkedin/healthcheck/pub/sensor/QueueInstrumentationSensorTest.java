/*
 * Checks the sensors over queue and thread-pool instrumentation. The queue case runs a
 * hand-stepped clock through enqueues, a dequeue and an error, then reads every derived value and
 * checks that reset clears the counts and activity. The thread-pool case blocks the single core
 * thread with a latch so queued tasks stay queued. Values are read while the pool is held and
 * again after it drains, which separates current readings from interval extremes.
 */
package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.util.QueueInstrumentation;
import com.linkedin.util.concurrent.ThreadPoolInstrumentation;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.xeril.util.clock.SystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QueueInstrumentationSensorTest
{
  /**
   * Clock value read by the instrumentation's lambda clock; the case moves it forward by hand.
   */
  private long _now = 1000;

  @Test
  public void reportsQueueValues()
  {
    // A 10000 ms interval starting at 1000, so the interval ends at 11000.
    QueueInstrumentation queue = new QueueInstrumentation(10000, () -> _now);
    // Enqueued at 1000 and dequeued at 1200 for a 200 ms wait; a second enqueue at 1200 stays
    // pending, one error is recorded, and the clock ends at 1500.
    long enqueueTime = queue.enqueue();
    _now += 200;
    queue.dequeue(enqueueTime);
    queue.enqueue();
    queue.error();
    _now += 300;
    QueueInstrumentationSensor.Config config = new QueueInstrumentationSensor.Config();
    config.setSensorName("queue");
    // Two enqueues meet the threshold of 2, so the sensor is active until reset.
    config.setActivityThreshold(2);
    config.setQueueInstrumentation(queue);
    QueueInstrumentationSensor sensor = new QueueInstrumentationSensor(config);

    Map<String, SensorAttribute> attributes = byName(sensor.getAttributes());
    assertEquals(26, attributes.size());
    assertEquals(11000L, attributes.get("IntervalEndTime").getValue());
    // Two enqueues minus one dequeue leave a queue size of 1.
    assertEquals(1, attributes.get("CurrentQueueSize").getValue());
    assertEquals(2L, attributes.get("CurrentEnqueueCountTotal").getValue());
    assertEquals(1L, attributes.get("CurrentDequeueCountTotal").getValue());
    assertEquals(1L, attributes.get("CurrentErrorCountTotal").getValue());
    assertEquals(2, attributes.get("EnqueuesInLastSecond").getValue());
    assertEquals(2, attributes.get("EnqueueCount").getValue());
    assertEquals(1, attributes.get("DequeueCountTotal").getValue());
    assertEquals(1, attributes.get("ErrorCount").getValue());
    assertEquals(0.5, attributes.get("ErrorRate").getValue());
    // Two enqueues over the 500 ms since the interval began match 4.0 per second.
    assertEquals(4.0, attributes.get("EnqueuesPerSecond").getValue());
    assertEquals(1, attributes.get("OutstandingQueueSize").getValue());
    // The pending item, enqueued at 1200, is 300 ms old at 1500.
    assertEquals(300L, attributes.get("OutstandingEnqueueTimeAvg").getValue());
    assertEquals(1, attributes.get("QueueSizeMax").getValue());
    assertEquals(200.0, attributes.get("WaitTimeAvg").getValue());
    assertEquals(200L, attributes.get("WaitTime50Pct").getValue());
    assertEquals(300L, attributes.get("TimeSinceLastEnqueue").getValue());
    assertEquals(AttributeMetricType.COMPUTE_GAUGE, attributes.get("ErrorRate").getMetricType());
    // No type was configured, so the default type is used; the 10000 ms interval shows as "10s".
    assertEquals("QueueInstrumentation Sensor", sensor.getSensorType());
    assertEquals("10s", sensor.getProperties().get("Interval"));
    assertTrue(sensor.isSensorActive());

    sensor.reset();
    assertEquals(_now, sensor.getLastResetTime());
    assertEquals(0L, sensor.getAttribute("CurrentEnqueueCountTotal").getValue());
    assertFalse(sensor.isSensorActive());
  }

  @Test
  public void reportsThreadPoolValues() throws Exception
  {
    // One core thread, at most two threads, and room for ten queued tasks.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(10));
    ThreadPoolInstrumentation pool = new ThreadPoolInstrumentation(executor, 10000, SystemClock.instance());
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    pool.execute(() -> {
      started.countDown();
      try
      {
        release.await();
      }
      catch (InterruptedException exc)
      {
        Thread.currentThread().interrupt();
      }
    });
    // Waiting until the first task runs makes the single core thread busy before the next three
    // are submitted.
    started.await();
    // While the queue has room the pool adds no second thread, so all three tasks queue: size 3,
    // remaining capacity 10 - 3 = 7.
    for (int task = 0; task < 3; task++)
    {
      pool.execute(() -> {});
    }
    ThreadPoolInstrumentationSensor.Config config = new ThreadPoolInstrumentationSensor.Config();
    config.setSensorName("pool");
    config.setThreadPoolInstrumentation(pool);
    ThreadPoolInstrumentationSensor sensor = new ThreadPoolInstrumentationSensor(config);

    Map<String, SensorAttribute> attributes = byName(sensor.getAttributes());
    assertEquals(35, attributes.size());
    assertEquals("2", sensor.getProperties().get("ThreadPoolMaximumSize"));
    assertEquals(2, attributes.get("MaxThreadPoolSize").getValue());
    assertEquals(1, attributes.get("CurrentThreadPoolActiveCount").getValue());
    assertEquals(1, attributes.get("ThreadPoolActiveCountMax").getValue());
    assertEquals(1, attributes.get("CurrentThreadPoolSize").getValue());
    assertEquals(1, attributes.get("ThreadPoolSizeMax").getValue());
    assertEquals(3, attributes.get("CurrentThreadPoolQueueSize").getValue());
    assertEquals(3, attributes.get("ThreadPoolQueueSizeMax").getValue());
    assertEquals(7, attributes.get("CurrentThreadPoolRemainingCapacity").getValue());
    assertEquals(7, attributes.get("ThreadPoolRemainingCapacityMin").getValue());
    assertEquals(3, attributes.get("CurrentQueueSize").getValue());

    release.countDown();
    // Once released, the pool drains and stops; current readings return to an empty queue and full
    // capacity, while the interval minimum of 7 remains.
    executor.shutdown();
    assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
    assertEquals(10, sensor.getAttribute("CurrentThreadPoolRemainingCapacity").getValue());
    assertEquals(7, sensor.getAttribute("ThreadPoolRemainingCapacityMin").getValue());
    assertEquals(0, sensor.getAttribute("CurrentQueueSize").getValue());
  }

  private static Map<String, SensorAttribute> byName(SensorAttribute[] attributes)
  {
    return Arrays.stream(attributes).collect(Collectors.toMap(SensorAttribute::getName, attribute -> attribute));
  }
}
