/*
 * Metric kinds an attribute carries; AnnotatedSensor declares COUNTER as its default.
 */
package com.linkedin.healthcheck.pub;

public enum AttributeMetricType {
    TIMESTAMP,

    ABSOLUTE,

    COUNTER,

    DERIVE,

    GAUGE,

    COMPUTE_ABSOLUTE,
    COMPUTE_COUNTER,
    COMPUTE_DERIVE,
    COMPUTE_GAUGE,

}
