package com.linkedin.healthcheck.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate a method to have it be interpreted as a sensor attribute.
 * All methods must have names following JavaBeans conventions or the
 * {@link #name} attribute must be explicitly set.  If {@link #dataType}
 * is not set, the method's return type is used to determine the sensor
 * attribute's type which in certain cases may not match the sensor
 * attribute type of the AttributeDataType enumeration. If #metricType is not set
 * then #AttributeMetricType.COUNTER is used.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Attribute {
    /**
     * Sentinel meaning "not set" for name, dataType and metricType, because annotation members
     * cannot default to null.
     */
    String NULL_DEFAULT_VALUE = "NULL_DEFAULT_VALUE";
    String name() default NULL_DEFAULT_VALUE;
    String dataType() default NULL_DEFAULT_VALUE;
    String metricType() default NULL_DEFAULT_VALUE;
    /**
     * Defaults to an empty string, so the attribute declares no tags unless this is set.
     */
    String tags() default "";
}
