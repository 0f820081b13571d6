/*
 * Holds one Sensor taken from a Config bean at construction and, once a Component arrives through
 * setComponent, reports that component's name and its application name beside the sensor.
 * setComponent must run before either name getter, since both read the component field.
 */
package com.linkedin.healthcheck.pub.spring;

import com.linkedin.healthcheck.pub.Sensor;
import com.linkedin.spring.core.Component;
import com.linkedin.spring.core.ComponentAware;

import org.xeril.util.config.ConfigHelper;

/**
 * Automatically register a {@link com.linkedin.healthcheck.pub.Sensor}. Automatically 'aware' of
 * registration target and component information.
 *
 */
public class SensorAutoRegistration implements ComponentAware
{
  @Override
  public void setComponent(final Component component)
  {
    _component = component;
  }

  public String getDescription()
  {
    return "Sensor";
  }

  public Sensor getSensor()
  {
    return _sensor;
  }

  public String getApplicationName()
  {
    // A metadata value under this key that is not a String makes the cast throw
    // ClassCastException.
    return (String) _component.getComponentMetadata().get("com.linkedin.app.name");
  }

  public String getComponentName()
  {
    return _component.getComponentName();
  }

  // configuration bean
  public static class Config
  {
    public Config() {}

    public Sensor getSensor()
    {
      return ConfigHelper.getRequired(_sensor);
    }

    public void setSensor(final Sensor sensor)
    {
      _sensor = sensor;
    }

    private Sensor _sensor;
  }

  public SensorAutoRegistration(final Config config)
  {
    // The sensor is fixed once here, since the field is final.
    _sensor = config.getSensor();
  }
  private final Sensor _sensor;
  private Component _component;
}
