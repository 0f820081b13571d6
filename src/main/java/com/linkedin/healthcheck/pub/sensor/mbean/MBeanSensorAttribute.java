/*
 * Holds the mapping from one MBean attribute path to a named sensor attribute, with its data type,
 * metric type and tags, built either directly or from a string-based Config whose type names
 * become enum constants.
 */
package com.linkedin.healthcheck.pub.sensor.mbean;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;

import java.util.Collections;
import java.util.Set;

import org.xeril.util.config.ConfigHelper;

public class MBeanSensorAttribute
{
  /**
   * A dot-separated path as read by MBeanSensor, such as Heap.used or Table.[key1,key2]; only the
   * part before the first dot names the MBean attribute itself.
   */
  private final String _mbeanAttributeName;
  private final String _sensorAttributeName;
  private final AttributeDataType _dataType;
  private final AttributeMetricType _metricType;
  private final Set<String> _tags;

  public MBeanSensorAttribute(Config config)
  {
    // Enum valueOf needs the exact constant name, so a misspelled or differently cased type string
    // throws IllegalArgumentException here.
    this(
        config.getMbeanAttributeName(),
        config.getSensorAttributeName(),
        AttributeDataType.valueOf(config.getSensorDataType()),
        AttributeMetricType.valueOf(config.getSensorMetricType()),
        config.getTags());
  }

  public MBeanSensorAttribute(String mbeanAttributeName,
                              String sensorAttributeName,
                              AttributeDataType dataType,
                              AttributeMetricType metricType,
                              Set<String> tags)
  {
    _mbeanAttributeName = mbeanAttributeName;
    _sensorAttributeName = sensorAttributeName;
    _dataType = dataType;
    _metricType = metricType;
    // The tags set is stored as given, so later changes by the caller show through getTags.
    _tags = tags;
  }

  public String getMbeanAttributeName()
  {
    return _mbeanAttributeName;
  }

  public String getSensorAttributeName()
  {
    return _sensorAttributeName;
  }

  public AttributeDataType getDataType()
  {
    return _dataType;
  }

  public AttributeMetricType getMetricType()
  {
    return _metricType;
  }

  public Set<String> getTags()
  {
    return _tags;
  }


  /**
   * Mutable holder for setter-based configuration; the data and metric types stay strings until
   * the MBeanSensorAttribute constructor converts them.
   */
  public static class Config
  {
    private String _mbeanAttributeName;
    private String _sensorAttributeName;
    private String _sensorDataType;
    private String _sensorMetricType;
    /**
     * Tags default to an empty set; every other field starts null.
     */
    private Set<String> _tags = Collections.<String>emptySet();


    public String getMbeanAttributeName()
    {
      return ConfigHelper.getRequired(_mbeanAttributeName);
    }
    public void setMbeanAttributeName(String mbeanAttributeName)
    {
      _mbeanAttributeName = mbeanAttributeName;
    }

    public String getSensorAttributeName()
    {
      return ConfigHelper.getRequired(_sensorAttributeName);
    }
    public void setSensorAttributeName(String sensorAttributeName)
    {
      _sensorAttributeName = sensorAttributeName;
    }

    public String getSensorDataType()
    {
      return ConfigHelper.getRequired(_sensorDataType);
    }
    public void setSensorDataType(String sensorDataType)
    {
      _sensorDataType = sensorDataType;
    }

    public String getSensorMetricType()
    {
      return ConfigHelper.getRequired(_sensorMetricType);
    }
    public void setSensorMetricType(String sensorMetricType)
    {
      _sensorMetricType = sensorMetricType;
    }

    public Set<String> getTags()
    {
      return ConfigHelper.getRequired(_tags);
    }
    public void setTags(Set<String> tags)
    {
      _tags = tags;
    }
  }
}
