/*
 * Registers a small standard MBean on the platform server and checks how MBean-backed sensors read
 * it. Readings cover plain attributes, dotted paths into composite and tabular values, and
 * properties. Reset goes through an MBean operation. A factory creates sensors for MBeans matching
 * a query, including ones registered after it. The platform server is shared for the whole JVM, so
 * each case registers under its own domain and names never collide between cases.
 */
package com.linkedin.healthcheck.pub.sensor.mbean;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.Sensor;
import com.linkedin.healthcheck.pub.SensorAttribute;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MBeanSensorTest
{
  /**
   * The JVM-wide platform server; registrations made here stay for the rest of the run.
   */
  private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

  /**
   * Getter names define the MBean attributes Count, Region, Stats and Table; clear is exposed as
   * an operation.
   */
  public interface CounterMBean
  {
    int getCount();

    String getRegion();

    CompositeData getStats() throws Exception;

    TabularData getTable() throws Exception;

    void clear();
  }

  public static class Counter implements CounterMBean
  {
    int _count = 5;

    public int getCount()
    {
      return _count;
    }

    public String getRegion()
    {
      return "eu";
    }

    public CompositeData getStats() throws Exception
    {
      // A composite value with items hits = 7 and misses = 1.
      return new CompositeDataSupport(STATS_TYPE, new String[] {"hits", "misses"}, new Object[] {7, 1});
    }

    public TabularData getTable() throws Exception
    {
      // The table is indexed by its "key" column and holds one row, users mapped to 3L.
      TabularDataSupport table = new TabularDataSupport(new TabularType("Table", "t", ROW_TYPE, new String[] {"key"}));
      table.put(new CompositeDataSupport(ROW_TYPE, new String[] {"key", "value"}, new Object[] {"users", 3L}));
      return table;
    }

    public void clear()
    {
      _count = 0;
    }
  }

  /**
   * Built in a static block because CompositeType's constructor throws a checked exception, which
   * is rethrown as ExceptionInInitializerError.
   */
  private static final CompositeType STATS_TYPE;
  private static final CompositeType ROW_TYPE;

  static
  {
    try
    {
      STATS_TYPE = new CompositeType("Stats", "s", new String[] {"hits", "misses"}, new String[] {"h", "m"},
                                     new OpenType<?>[] {SimpleType.INTEGER, SimpleType.INTEGER});
      ROW_TYPE = new CompositeType("Row", "r", new String[] {"key", "value"}, new String[] {"k", "v"},
                                   new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG});
    }
    catch (Exception exc)
    {
      throw new ExceptionInInitializerError(exc);
    }
  }

  /**
   * The StandardMBean wrapper fixes the management interface to CounterMBean; the counter is
   * returned so cases can inspect its state.
   */
  private static Counter register(String name) throws Exception
  {
    Counter counter = new Counter();
    SERVER.registerMBean(new StandardMBean(counter, CounterMBean.class), new ObjectName(name));
    return counter;
  }

  /**
   * Each attribute is declared LONG and GAUGE with the tag "t".
   */
  private static MBeanSensorAttribute attribute(String mbeanAttributeName, String sensorAttributeName)
  {
    return new MBeanSensorAttribute(mbeanAttributeName, sensorAttributeName, AttributeDataType.LONG,
                                    AttributeMetricType.GAUGE, Set.of("t"));
  }

  @Test
  public void readsAttributesAndInvokesReset() throws Exception
  {
    Counter counter = register("plain:type=Counter");
    // The sensor package's MBeanSensor is named in full because this package has its own
    // MBeanSensor class.
    com.linkedin.healthcheck.pub.sensor.MBeanSensor.Config config = new com.linkedin.healthcheck.pub.sensor.MBeanSensor.Config();
    config.setSensorName("counter");
    config.setSensorType("Counter");
    config.setBeanName("plain:type=Counter");
    config.setAttributeNames(new String[] {"Count", "Missing"});
    config.setResetOperation("clear");
    Sensor sensor = new com.linkedin.healthcheck.pub.sensor.MBeanSensor(config);

    SensorAttribute[] attributes = sensor.getAttributes();
    // "Missing" is not an MBean attribute, so only Count is listed; a direct lookup still returns
    // an attribute, whose value is null.
    assertEquals(1, attributes.length);
    assertEquals("Count", attributes[0].getName());
    assertEquals(5, attributes[0].getValue());
    assertEquals(AttributeMetricType.GAUGE, attributes[0].getMetricType());
    assertNull(sensor.getAttribute("Missing").getValue());

    long before = System.currentTimeMillis();
    // Reset invokes the clear operation, so Count reads 0, and the last reset time comes from the
    // system clock.
    sensor.reset();
    assertEquals(0, counter._count);
    assertEquals(0, sensor.getAttribute("Count").getValue());
    assertTrue(sensor.getLastResetTime() >= before);
  }

  @Test
  public void walksAttributePathsAndReadsProperties() throws Exception
  {
    register("paths:type=Counter");
    MBeanSensor.Config config = new MBeanSensor.Config();
    config.setSensorName("paths");
    config.setSensorType("Paths");
    config.setObjectName("paths:type=Counter");
    // "Stats.hits" reads a composite item; "Table.[users].value" selects the row with key users,
    // then its value column.
    config.setAttributes(Set.of(attribute("Stats.hits", "hits"), attribute("Table.[users].value", "users"),
                                attribute("Stats.misses", "misses")));
    // The MBean attribute Region is exposed under the property name "region", and an "MBean"
    // property with the object name is added.
    config.setProperties(Set.of(new MBeanSensorProperty("Region", "region")));
    MBeanSensor sensor = new MBeanSensor(config);

    Map<String, SensorAttribute> attributes = Arrays.stream(sensor.getAttributes())
        .collect(Collectors.toMap(SensorAttribute::getName, attribute -> attribute));
    assertEquals(7, attributes.get("hits").getValue());
    assertEquals(1, attributes.get("misses").getValue());
    assertEquals(3L, attributes.get("users").getValue());
    assertEquals(Set.of("t"), attributes.get("users").getTags());
    assertEquals(3L, sensor.getAttribute("users").getValue());
    assertEquals(Map.of("region", "eu", "MBean", "paths:type=Counter"), sensor.getProperties());
  }

  @Test
  public void refusesBadAttributePaths() throws Exception
  {
    register("bad:type=Counter");
    ObjectName name = new ObjectName("bad:type=Counter");
    // Count is a plain int, so a path into it is invalid; "Table.users" lacks the square brackets
    // a table key needs.
    MBeanSensor plainValue = new MBeanSensor("bad", "Bad", Set.of(), SERVER, name, Set.of(attribute("Count.x", "x")));
    MBeanSensor badKey = new MBeanSensor("bad", "Bad", Set.of(), SERVER, name, Set.of(attribute("Table.users", "u")));

    // Lookup by name yields null for a bad path, while listing all attributes throws
    // IllegalArgumentException.
    assertNull(plainValue.getAttribute("x"));
    assertTrue(assertThrows(IllegalArgumentException.class, plainValue::getAttributes).getMessage()
                   .contains("is not a Tabular or Composite type"));
    assertNull(badKey.getAttribute("u"));
    assertTrue(assertThrows(IllegalArgumentException.class, badKey::getAttributes).getMessage()
                   .contains("TabularData key pattern is incorrect"));
  }

  @Test
  public void factoryRegistersPresentAndLaterMBeans() throws Exception
  {
    register("factory:type=Cache,name=users");
    Map<String, Sensor> registered = new HashMap<String, Sensor>();
    MBeanSensorFactory.Config config = new MBeanSensorFactory.Config();
    config.setSensorType("Cache");
    // The map's put serves as the registry, so sensors end up keyed by their registered name.
    config.setSensorRegistry(registered::put);
    config.setMbeanQuery("factory:type=Cache,*");
    // The first capture group, users from "name=users", completes the sensor name "MBeanSensor
    // Cache - users".
    config.setSensorNameRegex("name=([^,]+)");
    config.setAttributes(Set.of(attribute("Count", "count")));
    new MBeanSensorFactory(config);
    assertEquals(Set.of("MBeanSensor Cache - users"), registered.keySet());

    // The "orders" MBean, registered after the factory, is picked up too; type=Other does not
    // match the query and is skipped.
    register("factory:type=Cache,name=orders");
    register("factory:type=Other,name=skipped");
    assertEquals(Set.of("MBeanSensor Cache - users", "MBeanSensor Cache - orders"), registered.keySet());
    assertEquals(5, registered.get("MBeanSensor Cache - orders").getAttribute("count").getValue());
  }

  @Test
  public void factoryRequiresNameOrRegexByQueryKind() throws Exception
  {
    register("rules:type=Cache,name=users");
    ObjectName pattern = new ObjectName("rules:type=Cache,*");
    ObjectName plain = new ObjectName("rules:type=Cache,name=users");
    Set<MBeanSensorAttribute> attributes = Set.of(attribute("Count", "count"));
    Map<String, Sensor> registered = new HashMap<String, Sensor>();

    // A pattern query without a regex throws IllegalStateException; a regex together with a fixed
    // name, a regex on a non-pattern name, and a regex with no capture group each throw
    // IllegalArgumentException.
    assertThrows(IllegalStateException.class, () -> new MBeanSensorFactory(
        "Cache", registered::put, SERVER, pattern, null, Set.of(), attributes));
    assertThrows(IllegalArgumentException.class, () -> new MBeanSensorFactory(
        "Cache", registered::put, SERVER, pattern, "name=(.*)", "fixed", Set.of(), attributes, Set.of()));
    assertThrows(IllegalArgumentException.class, () -> new MBeanSensorFactory(
        "Cache", registered::put, SERVER, plain, "name=(.*)", "fixed", Set.of(), attributes, Set.of()));
    assertThrows(IllegalArgumentException.class, () -> new MBeanSensorFactory(
        "Cache", registered::put, SERVER, pattern, "name=users", Set.of(), attributes));

    // A plain object name with a fixed name is accepted, and the sensor is named "MBeanSensor
    // fixed".
    new MBeanSensorFactory("Cache", registered::put, SERVER, plain, null, "fixed", Set.of(), attributes, Set.of());
    assertEquals(Set.of("MBeanSensor fixed"), registered.keySet());
  }
}
