/*
 * Contract for a sensor registry: registering and removing sensors, lookup by registered name,
 * listing, and service info.
 */
package com.linkedin.healthcheck.pub;

import com.linkedin.util.ServiceInfo;

public interface SensorRegistry {
    public ServiceInfo getServiceInfo();

    public Sensor registerSensor(Sensor sensor);

    public void unregisterSensor(Sensor sensor);

    public Sensor getSensor(String registeredSensorName);

    public Sensor[] getSensors();
}
