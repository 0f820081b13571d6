/*
 * Covers the three ways a sensor reaches a registry: SensorRegistration built from a Config, built
 * from sensor and registry directly, and SensorAutoRegistration, which takes its application and
 * component names from a component. A list-backed registry records every registration in order so
 * the result can be compared whole. The last case checks that each Config class refuses
 * construction when a required setting is absent.
 */
package com.linkedin.healthcheck.pub;

import com.linkedin.healthcheck.pub.annotation.AnnotatedSensor;
import com.linkedin.healthcheck.pub.sensor.CallTrackerSensor;
import com.linkedin.healthcheck.pub.spring.SensorAutoRegistration;
import com.linkedin.spring.core.Component;
import com.linkedin.util.CallTracker;
import com.linkedin.util.ServiceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class SensorRegistrationTest
{
  /**
   * Keeps duplicates and order, and registerSensor returns the sensor just added; getServiceInfo
   * and getSensor return null.
   */
  private static class ListSensorRegistry implements SensorRegistry
  {
    final List<Sensor> _sensors = new ArrayList<Sensor>();

    public ServiceInfo getServiceInfo()
    {
      return null;
    }

    public Sensor registerSensor(Sensor sensor)
    {
      _sensors.add(sensor);
      return sensor;
    }

    public void unregisterSensor(Sensor sensor)
    {
      _sensors.remove(sensor);
    }

    public Sensor getSensor(String registeredSensorName)
    {
      return null;
    }

    public Sensor[] getSensors()
    {
      return _sensors.toArray(new Sensor[0]);
    }
  }

  private static Sensor sensor(String name)
  {
    // The tracker's clock is fixed at 0; these sensors only need distinct names.
    return new CallTrackerSensor<CallTracker>(name, "Calls", Set.of(), Map.of(), new CallTracker(1000, () -> 0L));
  }

  @Test
  public void registersThroughBothConstructors()
  {
    ListSensorRegistry registry = new ListSensorRegistry();
    Sensor first = sensor("first");
    Sensor second = sensor("second");
    SensorRegistration.Config config = new SensorRegistration.Config();
    config.setSensor(first);
    config.setSensorRegistry(registry);

    // Both constructors register immediately, so the list holds the sensors in construction order.
    new SensorRegistration(config);
    new SensorRegistration(second, registry);
    assertEquals(Arrays.asList(first, second), registry._sensors);
  }

  @Test
  public void autoRegistrationTakesItsComponent()
  {
    Sensor sensor = sensor("auto");
    SensorAutoRegistration.Config config = new SensorAutoRegistration.Config();
    config.setSensor(sensor);
    SensorAutoRegistration registration = new SensorAutoRegistration(config);
    // The application name comes from the component's "com.linkedin.app.name" entry; the component
    // name comes from its first argument.
    registration.setComponent(new Component("cache-component", Map.<String, Object>of("com.linkedin.app.name", "shop")));

    assertEquals("shop", registration.getApplicationName());
    assertEquals("cache-component", registration.getComponentName());
    assertSame(sensor, registration.getSensor());
  }

  @Test
  public void configsRequireTheirSettings()
  {
    // Missing sensor or registry, missing bean, and missing call tracker each end in
    // IllegalStateException from the constructor.
    assertThrows(IllegalStateException.class, () -> new SensorRegistration(new SensorRegistration.Config()));
    assertThrows(IllegalStateException.class, () -> new SensorAutoRegistration(new SensorAutoRegistration.Config()));
    AnnotatedSensor.Config annotatedConfig = new AnnotatedSensor.Config();
    annotatedConfig.setSensorName("bean");
    assertThrows(IllegalStateException.class, () -> new AnnotatedSensor(annotatedConfig));
    CallTrackerSensor.Config<CallTracker> trackerConfig = new CallTrackerSensor.Config<CallTracker>();
    trackerConfig.setSensorName("calls");
    trackerConfig.setSensorType("Calls");
    assertThrows(IllegalStateException.class, () -> new CallTrackerSensor<CallTracker>(trackerConfig));
    trackerConfig.setCallTracker(new CallTracker(1000, () -> 0L));
    // With a tracker present, a null tag set alone still fails, so tags must be non-null.
    trackerConfig.setTags(null);
    assertThrows(IllegalStateException.class, () -> new CallTrackerSensor<CallTracker>(trackerConfig));
  }
}
