/*
 * Builds an annotated-bean sensor and a call-tracker sensor, and registers each by constructing a
 * SensorRegistration around it and a shared map-backed registry. Everything is then read back
 * through the registry alone. The registry must exist before either sensor is handed over. The
 * tracker is fed four calls, one of them failed, so its printed counts are nonzero. Output order
 * follows registration order because the registry keeps insertion order.
 */
package com.linkedin.healthcheck.example;

import com.linkedin.healthcheck.pub.Sensor;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.healthcheck.pub.SensorRegistration;
import com.linkedin.healthcheck.pub.SensorRegistry;
import com.linkedin.healthcheck.pub.annotation.AnnotatedSensor;
import com.linkedin.healthcheck.pub.annotation.Attribute;
import com.linkedin.healthcheck.pub.annotation.Property;
import com.linkedin.healthcheck.pub.annotation.ResetMethod;
import com.linkedin.healthcheck.pub.sensor.CallTrackerSensor;
import com.linkedin.util.CallTracker;
import com.linkedin.util.ServiceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xeril.util.clock.SystemClock;

/**
 * Uses the library as a caller would: wraps an annotated bean and a call tracker as sensors,
 * registers both into a registry, then prints each sensor's properties and attributes.
 */
public class SensorExample
{
  /**
   * The Sensor annotation on the class gives the sensor type; getRegion becomes a property, while
   * getHits and getHitRatio become attributes read from the bean each time they are asked for.
   */
  @com.linkedin.healthcheck.pub.annotation.Sensor(sensorType = "Cache")
  public static class CacheStats
  {
    private long _hits = 42;
    private long _misses = 8;

    @Property
    public String getRegion()
    {
      return "eu-west";
    }

    @Attribute
    public long getHits()
    {
      return _hits;
    }

    @Attribute(name = "HitRatio", dataType = "PERCENT", metricType = "GAUGE")
    public double getHitRatio()
    {
      // The cast comes before the division so 42 / (42 + 8) yields 0.84 instead of integer 0;
      // after clear both counters are zero and 0.0 / 0 gives NaN.
      return (double) _hits / (_hits + _misses);
    }

    /**
     * Marked as the reset method, so resetting the sensor zeroes both counters on this bean
     * instance.
     */
    @ResetMethod
    public void clear()
    {
      _hits = 0;
      _misses = 0;
    }
  }

  /**
   * The registry is the caller's part; this one keeps the sensors by name.
   */
  private static class MapSensorRegistry implements SensorRegistry
  {
    /**
     * LinkedHashMap keeps registration order for getSensors; a second sensor with the same name
     * replaces the first in its original position.
     */
    private final Map<String, Sensor> _sensors = new LinkedHashMap<String, Sensor>();

    public ServiceInfo getServiceInfo()
    {
      return new ServiceInfo();
    }

    public Sensor registerSensor(Sensor sensor)
    {
      // Returns the sensor previously held under that name, or null when the name is new.
      return _sensors.put(sensor.getName(), sensor);
    }

    public void unregisterSensor(Sensor sensor)
    {
      _sensors.remove(sensor.getName());
    }

    public Sensor getSensor(String registeredSensorName)
    {
      return _sensors.get(registeredSensorName);
    }

    public Sensor[] getSensors()
    {
      // Returns a new array each call, so later registrations do not change an array a caller
      // already holds.
      return _sensors.values().toArray(new Sensor[0]);
    }
  }

  public static void main(String[] args) throws InterruptedException
  {
    SensorRegistry registry = new MapSensorRegistry();

    AnnotatedSensor.Config beanConfig = new AnnotatedSensor.Config();
    beanConfig.setSensorName("cache");
    beanConfig.setBean(new CacheStats());
    register(new AnnotatedSensor(beanConfig), registry);

    // A 60000 ms tracker interval; the call-tracker tests show such an interval displayed as the
    // "1m" Interval property.
    CallTracker tracker = new CallTracker(60000, SystemClock.instance());
    // Sleeps of 20, 40 and 60 ms give three completed calls with different durations.
    for (int call = 1; call <= 3; call++)
    {
      long startTime = tracker.startCall();
      Thread.sleep(20 * call);
      tracker.endCall(startTime);
    }
    // Starts and at once fails a call, adding a fourth completed call with one error; failed calls
    // still count toward CallCount.
    tracker.endCallWithError(tracker.startCall());
    CallTrackerSensor.Config<CallTracker> trackerConfig = new CallTrackerSensor.Config<CallTracker>();
    trackerConfig.setSensorName("lookups");
    trackerConfig.setSensorType("Lookup");
    trackerConfig.setCallTracker(tracker);
    register(new CallTrackerSensor<CallTracker>(trackerConfig), registry);

    for (Sensor sensor : registry.getSensors())
    {
      System.out.println(sensor.getName() + " " + sensor.getProperties());
      for (SensorAttribute attribute : sensor.getAttributes())
      {
        System.out.println("  " + attribute);
      }
    }
  }

  /**
   * Building the SensorRegistration is what registers the sensor, so the object is not kept.
   */
  private static void register(Sensor sensor, SensorRegistry registry)
  {
    SensorRegistration.Config config = new SensorRegistration.Config();
    config.setSensor(sensor);
    config.setSensorRegistry(registry);
    new SensorRegistration(config);
  }
}
