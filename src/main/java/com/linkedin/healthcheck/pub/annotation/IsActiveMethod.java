package com.linkedin.healthcheck.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate the method to have it be interpreted as the method that indicates if the sensor
 * is active.  The method must return a boolean.  Only one method in a class can be annotated
 * with this annotation since it a single active flag apply to the entire sensor.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IsActiveMethod {
}
