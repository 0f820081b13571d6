/*
 * Holds one attribute reading: the owning sensor, the name, the value, the data and metric types,
 * and the tags, all fixed at construction. The value is a captured reading, so a fresh reading
 * needs a new instance.
 */
package com.linkedin.healthcheck.pub;

import java.util.Set;

public class SensorAttribute {
    public SensorAttribute(Sensor sensor,
                           String attributeName,
                           Object attributeValue,
                           AttributeDataType attributeType,
                           AttributeMetricType metricType,
                           Set<String> tags) {
        _sensor = sensor;
        _attributeName = attributeName;
        _attributeValue = attributeValue;
        _attributeType = attributeType;
        _metricType = metricType;
        _tags = tags;
    }

    public Sensor getSensor() {
        return _sensor;
    }

    public String getName() {
        return _attributeName;
    }

    public Object getValue() {
        return _attributeValue;
    }

    public AttributeDataType getType() {
        return _attributeType;
    }

    public AttributeMetricType getMetricType() {
        return _metricType;
    }

    public Set<String> getTags() {
        return _tags;
    }

    /**
     * Joins the sensor and attribute names, so sensor "cache" with attribute "hits" gives
     * "cache.hits".
     */
    public String getDisplayName() {
        return getSensor().getName() + "." + getName();
    }

    /**
     * A null value shows as an empty string; any other value goes through the data type's format.
     */
    public String getDisplayValue() {
        Object value = getValue();
        return (value != null ? _attributeType.format(value) : "");
    }

    public String toString() {
        return getDisplayName() + " = " + getDisplayValue();
    }

    private final Sensor _sensor;
    private final String _attributeName;
    private final Object _attributeValue;
    private final AttributeDataType _attributeType;
    private final AttributeMetricType _metricType;
    private final Set<String> _tags;
}
