package com.linkedin.healthcheck.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate the method to have it be interpreted as the method that returns last
 * reset time of the sensor.  The method must return a long.  Only one method
 * in a class can be annotated with this annotation since it a single last
 * reset time apply to the entire sensor.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LastResetTimeMethod {
}
