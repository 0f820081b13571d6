/*
 * Reads chosen attributes of one JMX MBean and turns them into SensorAttribute values, drilling
 * through CompositeData and TabularData along dot-separated paths. The constructor splits each
 * configured path into an AttributeData, keeps the distinct top-level attribute names for batch
 * reads, and records the object name as the "MBean" property. getAttribute reads one top-level
 * attribute per call, while getAttributes fetches all of them in one JMX round trip and then walks
 * each path over the shared result map. Extra sensor properties are read from the MBean lazily,
 * once, on the first call to any of the three public accessors.
 */
package com.linkedin.healthcheck.pub.sensor.mbean;

import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.healthcheck.pub.sensor.AbstractSensor;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.xeril.log.Log;
import org.xeril.util.config.ConfigHelper;

/**
 * Exposes a single mbean as a sensor.  Allows client to define a set of attributes
 * (and nested paths therein) to be extracted from the mbean on construction.  Also has
 * the ability to set contextual properties of the sensor using other attributes
 * of the mbean.
 */
public class MBeanSensor extends AbstractSensor
{
  private static final Log _log = Log.getLog(MBeanSensor.class.getName());

  private static final String MBEAN_NAME_PROPERTY = "MBean";

  // split on '.':
  //   aaa.bbb.[c,d]  ->  aaa, bbb, [c,d]
  private static final String ATTRIBUTE_TOKEN_PATTERN = "\\.";

  // split the bracket contents on commas:
  //   [c,d]  ->  c, d
  private static final String TABULAR_KEY_PATTERN = ",";

  private final MBeanServerConnection _mbeanServer;
  private final ObjectName _objectName;
  private final Set<AttributeData> _attributes;
  private final Set<MBeanSensorProperty> _properties;
  private final String[] _mbeanAttributeNames;  // just the "top-level" attributes
  /**
   * Set once at construction and never changed, since reset does nothing, so getLastResetTime
   * always reports the creation time.
   */
  private final long _lastResetTime;
  /**
   * Guards setProperties so the property attributes are read from the MBean only on the first
   * call, whether those reads succeed or not.
   */
  private boolean _propertiesSet = false;
  
  /**
   * The ObjectName is built from the configured string here, so a malformed name surfaces as
   * MalformedObjectNameException from this constructor.
   */
  public MBeanSensor(Config config) throws MalformedObjectNameException
  {
    this(
        config.getSensorName(),
        config.getSensorType(),
        config.getTags(),
        config.getMbeanServer(),
        new ObjectName(config.getObjectName()),
        config.getAttributes(),
        config.getProperties());
  }
  
  /**
   * Same as the full constructor with an empty property set, so only the "MBean" property is set
   * on the sensor.
   */
  public MBeanSensor(String name,
                     String sensorType,
                     Set<String> tags,
                     MBeanServerConnection mbeanServer,
                     ObjectName objectName,
                     Set<MBeanSensorAttribute> attributes)
  {
    this(name, sensorType, tags, mbeanServer, objectName, attributes, Collections.<MBeanSensorProperty>emptySet());
  }
  
  public MBeanSensor(String name,
                     String sensorType,
                     Set<String> tags,
                     MBeanServerConnection mbeanServer,
                     ObjectName objectName,
                     Set<MBeanSensorAttribute> attributes,
                     Set<MBeanSensorProperty> properties)
  {
    super(name, sensorType, tags, Collections.<String, Set<String>>emptyMap());

    _mbeanServer = mbeanServer;
    _objectName = objectName;
    _properties = properties;
    _lastResetTime = System.currentTimeMillis();

    // build the attribute traversal path handler objects
    Set<AttributeData> attributeDatas = new HashSet<AttributeData>(attributes.size());
    // A set, so paths sharing a root such as Heap.used and Heap.max yield the single name Heap,
    // and _mbeanAttributeNames can be shorter than _attributes.
    Set<String> attributeNames = new HashSet<String>(attributes.size());
    for (MBeanSensorAttribute attribute : attributes) {
      AttributeData attributeData = new AttributeData(attribute, objectName);
      attributeDatas.add(attributeData);
      attributeNames.add(attributeData.getMBeanAttributeName());
    }
    
    // The iteration order of this HashSet, not the caller's order, fixes the order of the array
    // that getAttributes returns.
    _attributes = Collections.unmodifiableSet(attributeDatas);
    _mbeanAttributeNames = attributeNames.toArray(new String[attributeNames.size()]);

    // Exposes the full object name as the sensor property "MBean", before any lazily read
    // properties are added.
    setProperty(MBEAN_NAME_PROPERTY, objectName.toString());
  }

  @Override
  public void reset()
  {
    // no-op
  }
  
  @Override
  public SensorAttribute getAttribute(String name)
  {
    setProperties();
    
    // Linear scan by sensor attribute name; the first match wins, and no match returns null.
    for (AttributeData attribute : _attributes) {
      
      if (attribute.getSensorAttribute().getSensorAttributeName().equals(name)) {
        Object attributeValue;
        try {
          // Fetches only the top-level attribute (Heap for the path Heap.used) and walks the rest
          // of the path locally.
          Object value = _mbeanServer.getAttribute(_objectName, attribute.getMBeanAttributeName());
          attributeValue = attribute.processAttributePath(value);
        } catch (Exception exc) {
          _log.error("Error reading attribute " + attribute.getSensorAttribute().getMbeanAttributeName() +
                     " from " + _objectName, exc);
          return null;
        }
        return createAttribute(attribute.getSensorAttribute(), attributeValue);
      }
    }
    return null;
  }

  @Override
  public SensorAttribute[] getAttributes()
  {
    setProperties();
    
    // One slot per AttributeData, filled in _attributes iteration order.
    SensorAttribute[] sensorAttributes = new SensorAttribute[_attributes.size()];
    
    // get the multiple mbean attributes using a single, round-trip jmx call:
    AttributeList attributeList;
    try {
      attributeList = _mbeanServer.getAttributes(_objectName, _mbeanAttributeNames);
    } catch (Exception exc) {
      _log.error("Failed to get mbean attribute values", exc);
      // A failed batch read yields an empty array rather than null or an exception.
      return new SensorAttribute[0];
    }
    // JMX getAttributes leaves out attributes it could not read, so a shorter list means at least
    // one top-level attribute is missing; the whole call then returns an empty array rather than
    // partial results.
    if (attributeList.size() != _mbeanAttributeNames.length) {
      _log.error(String.format("Incorrect attributes for mbean: %s, attributeList size: %d, _mbeanAttributeNames size %d ", _objectName, attributeList.size(), _mbeanAttributeNames.length));
      return new SensorAttribute[0];
    }
    // Keyed by top-level name, so several paths sharing a root reuse one fetched value.
    Map<String, Object> attributeMap = new HashMap<String, Object>(_mbeanAttributeNames.length);
    for (Attribute attribute : attributeList.asList()) {
      attributeMap.put(attribute.getName(), attribute.getValue());
    }

    // do the attribute traversal processing on all top-level attributes
    int index = 0;
    for (AttributeData attribute : _attributes) {
      Object value = attributeMap.get(attribute.getMBeanAttributeName());
      // For a plain attribute the path has one segment, and the fetched value passes through
      // unchanged.
      Object attributeValue = attribute.processAttributePath(value);
      sensorAttributes[index++] = createAttribute(attribute.getSensorAttribute(), attributeValue);
    }
    return sensorAttributes;
  }

  /**
   * Copies the configured name, data type, metric type and tags onto a SensorAttribute owned by
   * this sensor.
   */
  private SensorAttribute createAttribute(MBeanSensorAttribute attribute, Object attributeValue)
  {
    return new SensorAttribute(
        this,
        attribute.getSensorAttributeName(),
        attributeValue,
        attribute.getDataType(),
        attribute.getMetricType(),
        attribute.getTags());
  }

  @Override
  public Map<String, String> getProperties()
  {
    // Loads the MBean-backed properties before delegating, so the returned map can include them on
    // the very first call.
    setProperties();
    return super.getProperties();
  }

  /**
   * Runs at most once per instance because the flag is set before any read; a null attribute value
   * makes toString throw, which the catch treats like any other failed read.
   */
  private void setProperties()
  {
    if (!_propertiesSet) {
      _propertiesSet = true;
      for (MBeanSensorProperty property : _properties) {
        try {
          Object value = _mbeanServer.getAttribute(_objectName, property.getMbeanAttributeName());
          setProperty(property.getPropertyName(), value.toString());
        } catch (Exception exc) {
          // a property that cannot be read is skipped and not retried
          _log.warn("Failed to read mbean value for property " + property.getMbeanAttributeName(), exc);
        }
      }
    }
  }

  @Override
  public long getLastResetTime()
  {
    return _lastResetTime;
  }

  /**
   * Captures the paths to valid mbean attributes.
   */
  private static class AttributeData
  {
    private final ObjectName _objectName;
    private final MBeanSensorAttribute _sensorAttribute;
    /**
     * Element 0 is the MBean attribute name and each later element is a CompositeData item name or
     * a bracketed TabularData key; because the split on '.' comes first, a key containing a dot
     * such as "[a.b]" becomes "[a" and "b]", and parseTabularKeys rejects "[a".
     */
    private final String[] _attributePath;

    private AttributeData(MBeanSensorAttribute sensorAttribute, ObjectName objectName)
    {
      _sensorAttribute = sensorAttribute;
      _objectName = objectName;
      _attributePath = sensorAttribute.getMbeanAttributeName().split(ATTRIBUTE_TOKEN_PATTERN);
      // e.g.
      // Attr1  ->  Attr1
      // CompositeAttr.CLevel1  ->  CompositeAttr, CLevel1
      // CompositeAttr.CLevel1.TabularAttr.[key1,key2]  ->  CompositeAttr, CLevel1, TabularAttr, [key1,key2]
    }

    public MBeanSensorAttribute getSensorAttribute()
    {
      return _sensorAttribute;
    }

    public String getMBeanAttributeName()
    {
      return _attributePath[0];
    }

    /**
     * Starts from the already fetched top-level value and replaces it with its child for each
     * segment 1..n; for the path Usage.max over a CompositeData Usage, the result is
     * Usage.get("max").
     */
    public Object processAttributePath(Object attributeValue)
    {
      // attribute path processing not necessary for a simple mbean attribute

      for (int x = 1; x < _attributePath.length; ++x) {

        String token = _attributePath[x];

        if (attributeValue instanceof TabularData) {

          // For Tabular types that have a String (by convention) as their first key.
          // Requires using the special notation "[key1,key2,keyN]" to specify the key elements

          attributeValue = ((TabularData)attributeValue).get(parseTabularKeys(token));

        } else if (attributeValue instanceof CompositeData) {
          attributeValue = ((CompositeData)attributeValue).get(token);

        } else {
          // A TabularData lookup with no matching row yields null, so if segments remain, the next
          // step lands here and throws; a null at the last step is returned as is.
          throw new IllegalArgumentException("MBean attribute " + _sensorAttribute.getMbeanAttributeName() +
                                             " of " + _objectName + " is not a Tabular or Composite type");
        }
      }

      return attributeValue;
    }

    /**
     * Strips the brackets and splits on commas without trimming, so "[k1,k2]" gives {"k1","k2"}
     * while "[k1, k2]" gives {"k1"," k2"}; the array is the row key for TabularData.get.
     */
    private String[] parseTabularKeys(String token)
    {
      if (token.startsWith("[") && token.endsWith("]")) {
        // only supporting Strings in the key currently, for now we are
        // handling composite key types by allowing multiple strings
        return token.substring(1, token.length() - 1).split(TABULAR_KEY_PATTERN);
      } else {
        throw new IllegalArgumentException("TabularData key pattern is incorrect: " + token);
      }
    }
  }

  public static class Config extends AbstractSensor.Config
  {
    /**
     * Defaults to the local platform MBean server, and properties default to an empty set; the
     * object name and attributes have no default.
     */
    private MBeanServerConnection _mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private String _objectName;
    private Set<MBeanSensorAttribute> _attributes;
    private Set<MBeanSensorProperty> _properties = Collections.<MBeanSensorProperty>emptySet();

    public MBeanServerConnection getMbeanServer()
    {
      return ConfigHelper.getRequired(_mbeanServer);
    }
    public void setMbeanServer(MBeanServerConnection mbeanServer)
    {
      _mbeanServer = mbeanServer;
    }

    public String getObjectName()
    {
      return ConfigHelper.getRequired(_objectName);
    }
    public void setObjectName(String objectName)
    {
      _objectName = objectName;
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
