package com.linkedin.util.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Stand-in for the outside com.linkedin.util.annotation.AnnotationUtils, which could not be had:
 * hands on to spring-core's AnnotationUtils, which also searches superclasses and interfaces.
 */
public class AnnotationUtils
{
  public static <A extends Annotation> A findAnnotation(Class<?> clazz, Class<A> annotationType)
  {
    return org.springframework.core.annotation.AnnotationUtils.findAnnotation(clazz, annotationType);
  }

  public static <A extends Annotation> A findAnnotation(Method method, Class<A> annotationType)
  {
    return org.springframework.core.annotation.AnnotationUtils.findAnnotation(method, annotationType);
  }
}
