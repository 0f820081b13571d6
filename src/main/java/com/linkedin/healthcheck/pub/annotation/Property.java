package com.linkedin.healthcheck.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate a method to have it be interpreted as a sensor property.
 * All methods must have names following JavaBeans conventions or the
 * {@link #name} attribute must be explicitly set.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {

    /**
     * Sentinel meaning the property name was not given, because annotation members cannot default
     * to null.
     */
    String NULL_DEFAULT_VALUE = "NULL_DEFAULT_VALUE";

    /**
     * The name of the property.
     */
    String name() default NULL_DEFAULT_VALUE;
}
