/*
 * Creates and registers one MBeanSensor for each MBean whose name matches a configured ObjectName
 * query, both for MBeans present at construction and for ones registered later. The constructor
 * first subscribes a listener to the MBean server delegate, whose filter passes only registration
 * notifications for matching names, and then scans existing names with queryNames. Both paths end
 * in createMBeanSensor, which uses a synchronized set of known object names so an MBean seen by
 * both is registered once. With a pattern query, each sensor name comes from the single capture
 * group of a regex run over the canonical object name; otherwise the fixed sensor name is used.
 */
package com.linkedin.healthcheck.pub.sensor.mbean;

import com.linkedin.healthcheck.pub.spring.SensorRegistry;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.xeril.util.config.ConfigHelper;

public class MBeanSensorFactory
{
  private static final Logger _log = Logger.getLogger(MBeanSensorFactory.class.getName());

  private final String _sensorType;
  private final SensorRegistry _sensorRegistry;
  private final MBeanServerConnection _mbeanServer;
  private final ObjectName _mbeanQuery;
  private final Pattern _sensorNameRegex;
  private final String _sensorName; // either regex or _sensorName is provided
  private final Set<String> _sensorTags;
  private final Set<MBeanSensorAttribute> _attributes;
  private final Set<MBeanSensorProperty> _properties;
  /**
   * Shared by notification handling and the start-up scan; add returning false is what stops a
   * second sensor for the same object name.
   */
  private final Set<ObjectName> _knownObjectNames = Collections.synchronizedSet(new HashSet<ObjectName>());

  public MBeanSensorFactory(Config config) throws IOException, MalformedObjectNameException
  {
    this(config.getSensorType(),
        config.getSensorRegistry(),
        config.getMbeanServer(),
        new ObjectName(config.getMbeanQuery()),
        config.getSensorNameRegex(),
        config.getSensorName(),
        config.getSensorTags(),
        config.getAttributes(),
        config.getProperties());
  }

  public MBeanSensorFactory(String sensorType,
                            SensorRegistry sensorRegistry,
                            MBeanServerConnection mbeanServer,
                            ObjectName mbeanQuery,
                            String sensorNameRegex,
                            Set<String> sensorTags,
                            Set<MBeanSensorAttribute> attributes) throws IOException
  {
    // Passes a null sensorName, so this form fits only the pattern-query branch of the full
    // constructor.
    this(sensorType, sensorRegistry, mbeanServer, mbeanQuery, sensorNameRegex, null,
        sensorTags, attributes, Collections.<MBeanSensorProperty>emptySet());
  }

  public MBeanSensorFactory(String sensorType,
                            SensorRegistry sensorRegistry,
                            MBeanServerConnection mbeanServer,
                            ObjectName mbeanQuery,
                            String sensorNameRegex,
                            String sensorName,
                            Set<String> sensorTags,
                            Set<MBeanSensorAttribute> attributes,
                            Set<MBeanSensorProperty> properties) throws IOException
  {
    // A pattern query needs a regex to derive per-MBean names and forbids a fixed name; a plain
    // query is the reverse, needing a fixed name and forbidding a regex.
    if (mbeanQuery.isPattern()) {
      ConfigHelper.getRequired(sensorNameRegex);
      if (sensorName != null) {
        throw new IllegalArgumentException("The sensorName should not be specified when using an mbean query pattern");
      }
      _sensorNameRegex = Pattern.compile(sensorNameRegex);
      _sensorName = null;
    } else {
      ConfigHelper.getRequired(sensorName);
      if (sensorNameRegex != null) {
        throw new IllegalArgumentException("The sensorNameRegex should not be specified when not using an mbean query pattern");
      }
      _sensorName = sensorName;
      _sensorNameRegex = null;
    }
    _sensorType = sensorType;
    _sensorRegistry = sensorRegistry;
    _mbeanServer = mbeanServer;
    _mbeanQuery = mbeanQuery;
    _sensorTags = sensorTags;
    _attributes = attributes;
    _properties = properties;

    // listen for mbeans newly registered with the mbean server
    try {
      // Subscribing before the start-up scan means an MBean registered in between is still caught
      // by the notification or the scan, and the known-names set removes the duplicate.
      _mbeanServer.addNotificationListener(
          // the mbean server delegate
          ObjectName.getInstance("JMImplementation:type=MBeanServerDelegate"),
          // called on "MBeanServerNotification.REGISTERED"
          new MBeanRegistrationListener(),
          // filter notifications further down than just MBeanServerNotification.REGISTERED
          new MBeanRegistrationFilter(_mbeanQuery, _sensorNameRegex),
          // default value used for 'handback' param of 'handleNotification'
          null);
      _log.debug("MBeanServer NotificationListener registered for sensorType " + _sensorType);
    } catch (Exception exc) {
      // A failed subscription is only logged, and the factory then covers just the MBeans found by
      // the start-up scan.
      _log.error("Error registering notification listener for sensorType: " + _sensorType, exc);
    }

    // also discover any mbeans that exist at start-up time
    discoverExistingSensors();
  }

  private void discoverExistingSensors() throws IOException
  {
    // queryNames with a null query expression returns every registered name matching _mbeanQuery;
    // for a plain name that is at most that one MBean.
    for (ObjectName objectName : _mbeanServer.queryNames(_mbeanQuery, null)) {

      // Names the regex cannot match are skipped here rather than failing in createMBeanSensor,
      // the same check the notification filter applies.
      if (_mbeanQuery.isPattern() &&
          !_sensorNameRegex.matcher(objectName.getCanonicalName()).find()) {
        continue;
      }

      createMBeanSensor(objectName);
    }
  }

  private void createMBeanSensor(ObjectName objectName)
  {
    if (_knownObjectNames.add(objectName)) { // only if a new mbean object name

      String sensorName = _sensorName;
      if (_mbeanQuery.isPattern()) {
        Matcher matcher = _sensorNameRegex.matcher(objectName.getCanonicalName());
        // Example: regex "name=(\\w+)" against "app:type=Cache,name=foo", whose canonical form
        // sorts keys to "app:name=foo,type=Cache", gives "foo" and, for sensor type Cache, the
        // name "Cache - foo"; a regex with zero or two groups throws instead.
        if (matcher.find() && matcher.groupCount() == 1) {
          sensorName = _sensorType + " - " + matcher.group(1);
        } else {
          throw new IllegalArgumentException("The sensorNameRegex should produce one capturing group");
        }
      }

      MBeanSensor sensor = new MBeanSensor(
          sensorName,
          _sensorType,
          _sensorTags,
          _mbeanServer,
          objectName,
          _attributes,
          _properties);

      _log.debug("New sensor discovered: " + sensorName);
      // The registry key adds the prefix "MBeanSensor ", e.g. "MBeanSensor Cache - foo".
      _sensorRegistry.registerSensor("MBeanSensor " + sensorName, sensor);
    }
  }

  private class MBeanRegistrationListener implements NotificationListener
  {
    @Override
    public void handleNotification(Notification notification, Object handback)
    {
      // The filter admits only MBeanServerNotification instances, so the cast holds for every
      // notification that reaches here.
      createMBeanSensor(((MBeanServerNotification)notification).getMBeanName());
    }
  }

  private class MBeanRegistrationFilter implements NotificationFilter
  {
    /**
     * The factory's query and regex, passed in at construction; the regex is null for a plain
     * query, and the isPattern short-circuit keeps it from being used.
     */
    private final ObjectName _mbeanQuery;
    private final Pattern _sensorNameRegex;

    public MBeanRegistrationFilter(ObjectName mbeanQuery, Pattern sensorNameRegex)
    {
      _mbeanQuery = mbeanQuery;
      _sensorNameRegex = sensorNameRegex;
    }

    @Override
    public boolean isNotificationEnabled(Notification notification)
    {
      if (!(notification instanceof MBeanServerNotification)) {
        return false;
      }
      ObjectName mBeanName = ((MBeanServerNotification)notification).getMBeanName();
      // Accepts only registration notifications, not unregistration ones, whose MBean name matches
      // the query, plus, for pattern queries, the same regex check discoverExistingSensors
      // applies.
      return MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType()) &&
             _mbeanQuery.apply(mBeanName) &&
             (!_mbeanQuery.isPattern() || _sensorNameRegex.matcher(mBeanName.getCanonicalName()).find());
    }
  }

  /**
   * Setter-based configuration; sensorName and sensorNameRegex are returned as is, possibly null,
   * because the constructor expects exactly one of them depending on whether the query is a
   * pattern.
   */
  public static class Config
  {
    private String _sensorType;
    private SensorRegistry _sensorRegistry;
    /**
     * Defaults are the local platform MBean server, empty tags and empty properties; type,
     * registry, query and attributes start unset.
     */
    private MBeanServerConnection _mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private String _mbeanQuery;
    private String _sensorName;
    private String _sensorNameRegex;
    private Set<String> _sensorTags = Collections.<String>emptySet();
    private Set<MBeanSensorAttribute> _attributes;
    private Set<MBeanSensorProperty> _properties = Collections.<MBeanSensorProperty>emptySet();


    public String getSensorType()
    {
      return ConfigHelper.getRequired(_sensorType);
    }
    public void setSensorType(String sensorType)
    {
      _sensorType = sensorType;
    }

    public SensorRegistry getSensorRegistry()
    {
      return ConfigHelper.getRequired(_sensorRegistry);
    }
    public void setSensorRegistry(SensorRegistry sensorRegistry)
    {
      _sensorRegistry = sensorRegistry;
    }

    public MBeanServerConnection getMbeanServer()
    {
      return ConfigHelper.getRequired(_mbeanServer);
    }
    public void setMbeanServer(MBeanServerConnection mbeanServer)
    {
      _mbeanServer = mbeanServer;
    }

    public String getMbeanQuery()
    {
      return ConfigHelper.getRequired(_mbeanQuery);
    }
    public void setMbeanQuery(String mbeanQuery)
    {
      _mbeanQuery = mbeanQuery;
    }

    public String getSensorName()
    {
      return _sensorName;
    }
    public void setSensorName(String sensorName)
    {
      _sensorName = sensorName;
    }

    public String getSensorNameRegex()
    {
      return _sensorNameRegex;
    }
    public void setSensorNameRegex(String sensorNameRegex)
    {
      _sensorNameRegex = sensorNameRegex;
    }

    public Set<String> getSensorTags()
    {
      return ConfigHelper.getRequired(_sensorTags);
    }
    public void setSensorTags(Set<String> sensorTags)
    {
      _sensorTags = sensorTags;
    }

    public Set<MBeanSensorAttribute> getAttributes()
    {
      return ConfigHelper.getRequired(_attributes);
    }
    public void setAttributes(Set<MBeanSensorAttribute> attributes)
    {
      _attributes = attributes;
    }

    public Set<MBeanSensorProperty> getProperties()
    {
      return ConfigHelper.getRequired(_properties);
    }
    public void setProperties(Set<MBeanSensorProperty> properties)
    {
      _properties = properties;
    }
  }
}
