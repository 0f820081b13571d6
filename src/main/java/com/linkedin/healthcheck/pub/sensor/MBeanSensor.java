package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.xeril.log.Log;
import org.xeril.util.config.ConfigHelper;

/**
 * A sensor implementation for JMX MBean attributes.
 */
@SuppressWarnings("javadoc")
public class MBeanSensor extends AbstractSensor
{
  public static final String     MODULE = MBeanSensor.class.getName();
  public static final Log        log    = Log.getLog(MODULE);
  
  private final String           _beanName;
  
  private final ObjectName       _objectName;
  
  private final MBeanServerConnection        _mBeanServer;
  
  private final String[]         _attributeNames;
  
  private final String           _resetOperation;
  
  private final AttributeMetricType _defaultMetricType;
  
  /**
   * Starts at construction time, so a sensor with no reset operation, or whose reset has never
   * succeeded, reports when it was created.
   */
  private long                   _lastResetTime = System.currentTimeMillis();
  
  public MBeanSensor(Config config) throws MalformedObjectNameException
  {
    super(config);

    _beanName = config.getBeanName();
    // Parsing the name here means a malformed bean name fails construction with
    // MalformedObjectNameException rather than failing on every read.
    _objectName = new ObjectName(_beanName);
    _mBeanServer = config.getMBeanServer();
    _attributeNames = config.getAttributeNames();
    _resetOperation = config.getResetOperation();
    _defaultMetricType = config.getDefaultMetricType();
  }

  /**
   * Reads one attribute live from the MBean server. On any failure the error is logged and an
   * attribute holding a null value is still returned, never null itself. Every value is declared
   * DOUBLE whatever type the MBean actually reports.
   */
  @Override
  public SensorAttribute getAttribute(String name)
  {
    Object value = null;
    try
    {
      value = _mBeanServer.getAttribute(_objectName, name);
    }
    catch (Exception exc)
    {
      log.error("Failed to retrieve attribute " + name + " for MBean " + _beanName, exc);
    }

    return new SensorAttribute(this, name, value, AttributeDataType.DOUBLE, _defaultMetricType, getAttributeTags(name));
  }
  
  @Override
  public SensorAttribute[] getAttributes()
  {
    try
    {
      // Fetches all configured names in one call. The returned list can be shorter than
      // _attributeNames, so the array is sized from the list, not from the configuration.
      AttributeList attributeList = _mBeanServer.getAttributes(_objectName, _attributeNames); 
      SensorAttribute[] attributes = new SensorAttribute[attributeList.size()];
      for (int x=0; x<attributes.length; x++)
      {
        // the returned list omits attributes that could not be read, so take the name from the entry itself
        Attribute attribute = (Attribute)attributeList.get(x);
        String attributeName = attribute.getName();
        attributes[x] = new SensorAttribute(this, attributeName, attribute.getValue(), AttributeDataType.DOUBLE, _defaultMetricType, getAttributeTags(attributeName));
      }
      
      return attributes;
    }
    catch (Exception exc)
    {
      log.error("Failed to retrieve attributes for MBean " + _beanName, exc);
      // Any failure of the whole fetch yields an empty array, not null and not a partial result.
      return new SensorAttribute[0];
    }
  }
  
  @Override
  public void reset()
  {
    // check if there is a reset operation
    if (_resetOperation != null)
    {
      try
      {
        // Null params and signature invoke an operation that takes no arguments.
        _mBeanServer.invoke(_objectName, _resetOperation, null, null);
        // Stamped only after invoke returns, so a failed reset leaves the previous time in place.
        _lastResetTime = System.currentTimeMillis();
      }
      catch (Exception exc)
      {
        log.error("Failed to invoke reset operation for MBean " + _beanName, exc);
      }
    }
  }
  
  @Override
  public long getLastResetTime()
  {
    return _lastResetTime;
  }

  
  /** The configuration class for the MBeanSensor */
  public static class Config extends AbstractSensor.Config
  {
    private String       _beanName;
    
    /**
     * Defaults to the platform MBean server, so only a different or remote server needs to be set.
     */
    private MBeanServerConnection        _mBeanServer = ManagementFactory.getPlatformMBeanServer();
    
    private String[]     _attributeNames;
    
    private String       _resetOperation;
    
    private AttributeMetricType _defaultMetricType  = AttributeMetricType.GAUGE;
    
    /** The fully qualified name of the MBean to expose for the sensor (required) */
    public String getBeanName()
    {
      return ConfigHelper.getRequired(_beanName);
    }
    /** The fully qualified name of the MBean to expose for the sensor (required) */
    public void setBeanName(String beanName)
    {
      _beanName = beanName;
    }
    
    /** The MBeanServer the sensor should use to access the MBean (required) (default=via ManagementFactory.getPlatformMBeanServer()) */
    public MBeanServerConnection getMBeanServer()
    {
      return ConfigHelper.getRequired(_mBeanServer);
    }
    /** The MBeanServer the sensor should use to access the MBean  (required) (default=via ManagementFactory.getPlatformMBeanServer()) */
    public void setMBeanServer(MBeanServerConnection mBeanServer)
    {
      _mBeanServer = mBeanServer;
    }
    
    /** The MBean attribute names the sensor should attempt to expose (required) */
    public String[] getAttributeNames()
    {
      return ConfigHelper.getRequired(_attributeNames);
    }
    /** The MBean attribute names the sensor should attempt to expose (required) */
    public void setAttributeNames(String[] attributeNames)
    {
      _attributeNames = attributeNames;
    }
    
    /** The name of the MBean operation that the sensor should invoke to reset the MBean statistics, null if not supported by the MBean */
    public String getResetOperation()
    {
      // Not passed through ConfigHelper.getRequired, so null is accepted and makes reset() a
      // no-op.
      return _resetOperation;
    }
    /** The name of the MBean operation that the sensor should invoke to reset the MBean statistics, null if not supported by the MBean */
    public void setResetOperation(String resetOperation)
    {
      _resetOperation = resetOperation;
    }

    /** The default metric type to apply to all sensor attributes for the sensor (required) (default=GAUGE)*/
    public AttributeMetricType getDefaultMetricType()
    {
      return ConfigHelper.getRequired(_defaultMetricType);
    }
    /** The default metric type to apply to all sensor attributes for the sensor (required) (default=GAUGE) */
    public void setDefaultMetricType(AttributeMetricType defaultMetricType)
    {
      _defaultMetricType = defaultMetricType;
    }
  }
}
