package com.linkedin.healthcheck.pub;

import java.util.Map;
import java.util.Set;

/**
 * A named group of attributes held by a SensorRegistry. Names differ per instance, while several
 * sensors may share one sensor type.
 */
public interface Sensor {
    String getName();

    /**
     * @return the name of the sensor attributeType. Different sensor could share the same name.
     */
    String getSensorType();

    String getSensorClassname();

    SensorAttribute getAttribute(String attributeName);

    SensorAttribute[] getAttributes();

    Map<String, String> getProperties();

    /**
     *
     * @return tags for sensor, elements of a set
     */
    Set<String> getTags();

    void reset();

    long getLastResetTime();

    boolean isSensorActive();

    static final String INGRAPHS_TAG = "ingraphs";
}
