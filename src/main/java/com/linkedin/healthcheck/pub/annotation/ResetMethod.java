package com.linkedin.healthcheck.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate the method to have it be interpreted as the method to call in order to reset
 * the sensor attributes.  Only one method in a class can be annotated with this annotation
 * since it indicates a reset call that applies to the entire sensor.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResetMethod {
}
