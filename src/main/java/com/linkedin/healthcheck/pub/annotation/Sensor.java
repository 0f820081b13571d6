package com.linkedin.healthcheck.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the concrete class as implementing a sensor for sensor registry.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Sensor {
    /**
     * Required. Different sensor classes may share one sensor type.
     */
    String sensorType();
    /**
     * Defaults to an empty string, so the sensor declares no tags unless this is set.
     */
    String tags() default "";
}
