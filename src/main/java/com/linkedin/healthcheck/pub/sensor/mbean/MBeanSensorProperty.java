/*
 * Names one MBean attribute whose value MBeanSensor copies, as a string, into a sensor property
 * with the given name.
 */
package com.linkedin.healthcheck.pub.sensor.mbean;

public class MBeanSensorProperty
{
  private final String _mbeanAttributeName;
  private final String _propertyName;

  public MBeanSensorProperty(String mbeanAttributeName, String propertyName)
  {
    _mbeanAttributeName = mbeanAttributeName;
    _propertyName = propertyName;
  }

  public String getMbeanAttributeName()
  {
    return _mbeanAttributeName;
  }

  public String getPropertyName()
  {
    return _propertyName;
  }
}
