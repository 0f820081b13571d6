package com.linkedin.healthcheck.pub.spring;

import com.linkedin.healthcheck.pub.Sensor;

/**
 * Target for {@link com.linkedin.healthcheck.pub.Sensor} registration, to work with
 * {@link com.linkedin.healthcheck.pub.spring.SensorAutoRegistration}.
 *
 */
public interface SensorRegistry
{
  /**
   * Register Sensor.
   *
   * @param applicationName name of the application to which sensor relates
   * @param sensor the Sensor itself
   */
  public void registerSensor(String applicationName, Sensor sensor);
}
