/*
 * Registers a sensor with a registry as a side effect of construction and keeps no state; the
 * Config form first reads both objects from a bean-style holder.
 */
package com.linkedin.healthcheck.pub;

import org.xeril.util.config.ConfigHelper;

public class SensorRegistration {
    public SensorRegistration(Config config) {
        this(config.getSensor(), config.getSensorRegistry());
    }

    public SensorRegistration(Sensor sensor, SensorRegistry sensorRegistry) {
        // The sensor returned by registerSensor is discarded.
        sensorRegistry.registerSensor(sensor);
    }

    /**
     * Setter-populated holder whose getters pass each field through ConfigHelper.getRequired.
     */
    static public class Config {
        public Sensor getSensor() {
            return ConfigHelper.getRequired(_sensor);
        }

        public void setSensor(Sensor sensor) {
            _sensor = sensor;
        }

        public SensorRegistry getSensorRegistry() {
            return ConfigHelper.getRequired(_sensorRegistry);
        }

        public void setSensorRegistry(SensorRegistry sensorRegistry) {
            _sensorRegistry = sensorRegistry;
        }

        private Sensor _sensor;
        private SensorRegistry _sensorRegistry;
    }
}
