/*
 * Builds AnnotatedSensor over annotated beans and checks what SensorDescriptorFactory derives from
 * the annotations. Derived items include names from accessor names, data types from return types,
 * tag splitting, prefixed attributes from nested Snapshot objects, and reset, last-reset-time and
 * activity hooks. Small bean classes each break one rule, and the factory must reject each with
 * its own message. The fallback path uses a fixed clock to show what is reported when the optional
 * hook methods are absent.
 */
package com.linkedin.healthcheck.pub.annotation;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AnnotatedSensorTest
{
  /**
   * Class-level tags "a , b" are split on the comma and trimmed to the set {"a", "b"}.
   */
  @Sensor(sensorType = "Cache", tags = "a , b")
  public static class CacheBean
  {
    int _resets;
    long _resetTime = 77;
    boolean _active = true;

    @Property(name = "Region")
    public String region()
    {
      return "eu";
    }

    /**
     * No name given, so the "get" prefix is dropped to give "Size"; the lower-case "storage" maps
     * to STORAGE, and the metric type defaults to COUNTER.
     */
    @Attribute(dataType = "storage")
    public long getSize()
    {
      return 2048;
    }

    /**
     * The explicit name wins over the method name, the int return type yields INTEGER, and "gauge"
     * is accepted in lower case.
     */
    @Attribute(name = "Hits", metricType = "gauge")
    public int hits()
    {
      return 5;
    }

    /**
     * The "is" prefix is dropped to give "Open", boolean maps to BOOLEAN, and "x,y" becomes two
     * tags.
     */
    @Attribute(tags = "x,y")
    public boolean isOpen()
    {
      return true;
    }

    /**
     * Attributes of the returned object are added under this prefix; a Snapshot inside it stacks
     * prefixes, so Inner's Depth appears as "outer.inner.Depth".
     */
    @Snapshot(attributeNamePrefix = "outer.")
    public Outer getOuter()
    {
      return new Outer();
    }

    /**
     * Invoked by sensor.reset; it also moves the value lastReset returns from 77 to 99.
     */
    @ResetMethod
    public void clear()
    {
      _resets++;
      _resetTime = 99;
    }

    @LastResetTimeMethod
    public long lastReset()
    {
      return _resetTime;
    }

    /**
     * Read on every isSensorActive call, so flipping _active changes the answer without rebuilding
     * the sensor.
     */
    @IsActiveMethod
    public boolean active()
    {
      return _active;
    }
  }

  public static class Outer
  {
    @Attribute
    public double getLoad()
    {
      return 0.5;
    }

    @Snapshot(attributeNamePrefix = "inner.")
    public Inner getInner()
    {
      return new Inner();
    }
  }

  public static class Inner
  {
    @Attribute
    public int getDepth()
    {
      return 3;
    }
  }

  @Sensor(sensorType = "Plain")
  public static class PlainBean
  {
    @Attribute
    public int getCount()
    {
      return 1;
    }
  }

  public static class NoSensor
  {
    @Attribute
    public int getCount()
    {
      return 1;
    }
  }

  @Sensor(sensorType = "T")
  public static class NoAttribute
  {
    @Property
    public String getName()
    {
      return "n";
    }
  }

  /**
   * Inherits PlainBean's valid attribute, so only the duplicate reset annotation is left to be
   * refused.
   */
  @Sensor(sensorType = "T")
  public static class TwoResets extends PlainBean
  {
    @ResetMethod
    public void first() {}

    @ResetMethod
    public void second() {}
  }

  @Sensor(sensorType = "T")
  public static class AccessorWithArgument
  {
    @Attribute
    public int getCount(int x)
    {
      return x;
    }
  }

  @Sensor(sensorType = "T")
  public static class VoidAccessor
  {
    @Attribute
    public void getCount() {}
  }

  /**
   * The last-reset-time method returns boxed Long; only primitive long is accepted.
   */
  @Sensor(sensorType = "T")
  public static class BoxedLastResetTime extends PlainBean
  {
    @LastResetTimeMethod
    public Long lastReset()
    {
      return 1L;
    }
  }

  @Test
  public void readsAnnotatedBean()
  {
    CacheBean bean = new CacheBean();
    AnnotatedSensor.Config config = new AnnotatedSensor.Config();
    config.setSensorName("cache");
    config.setBean(bean);
    AnnotatedSensor sensor = new AnnotatedSensor(config);

    assertEquals("Cache", sensor.getSensorType());
    assertEquals(Set.of("a", "b"), sensor.getTags());
    assertEquals(Map.of("Region", "eu"), sensor.getProperties());
    Map<String, SensorAttribute> attributes = byName(sensor.getAttributes());
    assertEquals(Set.of("Size", "Hits", "Open", "outer.Load", "outer.inner.Depth"), attributes.keySet());
    SensorAttribute size = attributes.get("Size");
    assertEquals(2048L, size.getValue());
    assertEquals(AttributeDataType.STORAGE, size.getType());
    assertEquals(AttributeMetricType.COUNTER, size.getMetricType());
    assertEquals(AttributeDataType.INTEGER, attributes.get("Hits").getType());
    assertEquals(AttributeMetricType.GAUGE, attributes.get("Hits").getMetricType());
    assertEquals(AttributeDataType.BOOLEAN, attributes.get("Open").getType());
    assertEquals(Set.of("x", "y"), attributes.get("Open").getTags());
    assertEquals(0.5, attributes.get("outer.Load").getValue());
    assertEquals(3, sensor.getAttribute("outer.inner.Depth").getValue());

    assertEquals(77, sensor.getLastResetTime());
    sensor.reset();
    assertEquals(1, bean._resets);
    assertEquals(99, sensor.getLastResetTime());
    assertTrue(sensor.isSensorActive());
    bean._active = false;
    assertFalse(sensor.isSensorActive());
  }

  @Test
  public void withoutOptionalMethodsFallsBackToStartTimeAndActive()
  {
    // The clock always returns 1234, so with no last-reset-time method the sensor reports 1234
    // even after reset; no activity method means always active, and no tags give an empty set.
    AnnotatedSensor sensor = new AnnotatedSensor("plain", PlainBean.class, new PlainBean(), () -> 1234L);

    sensor.reset();
    assertEquals(1234L, sensor.getLastResetTime());
    assertTrue(sensor.isSensorActive());
    assertEquals(Set.of(), sensor.getTags());
  }

  @Test
  public void refusesMalformedSensorClasses()
  {
    assertRefused(NoSensor.class, "does not contain the Sensor annotation");
    assertRefused(NoAttribute.class, "No sensor attributes defined");
    assertRefused(TwoResets.class, "No more than one method may be annotated with the ResetMethod");
    assertRefused(AccessorWithArgument.class, "Attribute annotation can only be applied to no argument methods");
    assertRefused(VoidAccessor.class, "Attribute annotation can only be applied to accessor methods");
    assertRefused(BoxedLastResetTime.class, "accessor methods of type long");
  }

  private static void assertRefused(Class<?> annotatedClass, String message)
  {
    // The descriptor is built straight from the class with no bean instance, and the message is
    // matched by substring.
    RuntimeException exc = assertThrows(RuntimeException.class,
                                        () -> SensorDescriptorFactory.getSensorDescriptor(annotatedClass));
    assertTrue(exc.getMessage(), exc.getMessage().contains(message));
  }

  private static Map<String, SensorAttribute> byName(SensorAttribute[] attributes)
  {
    // Collectors.toMap throws on a repeated key, so two attributes with the same name would also
    // fail the caller.
    return Arrays.stream(attributes).collect(Collectors.toMap(SensorAttribute::getName, attribute -> attribute));
  }
}
