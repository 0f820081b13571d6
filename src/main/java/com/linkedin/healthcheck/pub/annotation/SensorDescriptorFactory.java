/*
 * Builds, by reflection over an annotated sensor class's public methods, a SensorDescriptor that
 * lists its snapshot, attribute and property accessors and its optional reset, last-reset-time and
 * is-active methods, and caches one descriptor per class. getSensorDescriptor checks the cache and
 * otherwise calls createSensorDescriptor, which passes each method to the per-annotation builders
 * and validators. Snapshot descriptors recurse into the public methods of the snapshot accessor's
 * return type. Misuse of the annotations, such as duplicate roles, wrong signatures, or a class
 * with neither attributes nor snapshots, surfaces as a RuntimeException the first time the class
 * is described.
 */
package com.linkedin.healthcheck.pub.annotation;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.util.annotation.AnnotationUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates {@link SensorDescriptor}s
 *
 */
public class SensorDescriptorFactory
{
  /**
   * Keyed by sensor class; entries are never removed here, so a built descriptor is reused for the
   * life of the class loader.
   */
  private static final ConcurrentHashMap<Class, SensorDescriptor> DESCRIPTOR_CACHE =
    new ConcurrentHashMap<Class, SensorDescriptor>();

  /**
   * Lookup takes no lock: two threads that miss the cache at once may each build a descriptor, and
   * putIfAbsent keeps whichever was stored first while each caller returns the one it built. An
   * exception from createSensorDescriptor propagates and nothing is cached, so the next call
   * retries.
   */
  public static SensorDescriptor getSensorDescriptor(Class annotatedClass)
  {
    SensorDescriptor descriptor = DESCRIPTOR_CACHE.get(annotatedClass);

    if(descriptor == null)
    {
      descriptor = createSensorDescriptor(annotatedClass);
      DESCRIPTOR_CACHE.putIfAbsent(annotatedClass, descriptor);
    }

    return descriptor;
  }

  private static SensorDescriptor createSensorDescriptor(Class annotatedClass)
  {
    // A class without the Sensor annotation is rejected before any of its methods is inspected.
    Sensor sensorAnnotation = getSensorAnnotation(annotatedClass);
    if (sensorAnnotation == null)
    {
      throw new RuntimeException("Class " + annotatedClass.getName() + " does not contain the " +
        Sensor.class.getSimpleName() + " annotation");
    }

    List<SensorDescriptor.SnapshotDescriptor> snapshotDescriptors = new ArrayList<SensorDescriptor.SnapshotDescriptor>();
    List<SensorDescriptor.AttributeDescriptor> attributeDescriptors = new ArrayList<SensorDescriptor.AttributeDescriptor>();
    List<SensorDescriptor.PropertyDescriptor> propertyDescriptors = new ArrayList<SensorDescriptor.PropertyDescriptor>();
    Method resetMethod = null;
    Method lastResetTimeMethod = null;
    Method isActiveMethod = null;

    // getMethods yields public methods only, inherited ones included, in no guaranteed order; one
    // method may carry several of these annotations and is checked against each of them
    // independently.
    for(Method method : annotatedClass.getMethods())
    {
      SensorDescriptor.PropertyDescriptor propertyDescriptor = createPropertyDescriptor(method);
      if (propertyDescriptor != null)
      {
        propertyDescriptors.add(propertyDescriptor);
      }

      SensorDescriptor.SnapshotDescriptor snapshotDescriptor = createSnapshotDescriptor(method);
      if (snapshotDescriptor != null)
      {
        snapshotDescriptors.add(snapshotDescriptor);
      }

      SensorDescriptor.AttributeDescriptor attributeDescriptor = createAttributeDescriptor(method);
      if (attributeDescriptor != null)
      {
        attributeDescriptors.add(attributeDescriptor);
      }

      if (isAnnotationPresent(method, ResetMethod.class))
      {
        // Each role allows at most one method; the second one found triggers the exception, which
        // names both, and which of them is named first depends on reflection order.
        if(resetMethod != null)
        {
          throw new RuntimeException("No more than one method may be annotated with the " +
          ResetMethod.class.getSimpleName() + " annotation :" + resetMethod.getName() + "() and " + method.getName() + "()");
        }
        validateResetMethod(method);
        resetMethod = method;
      }

      if (isAnnotationPresent(method, LastResetTimeMethod.class))
      {
        if(lastResetTimeMethod != null)
        {
          throw new RuntimeException("No more than one method may be annotated with the " +
          LastResetTimeMethod.class.getSimpleName() + " annotation :" + lastResetTimeMethod.getName() +
          "() and " + method.getName() + "()");
        }
        validateLastResetTimeMethod(method);
        lastResetTimeMethod = method;
      }

      if (isAnnotationPresent(method, IsActiveMethod.class))
      {
        if (isActiveMethod != null)
        {
          throw new RuntimeException("No more than one method may be annotated with the " +
          IsActiveMethod.class.getSimpleName() + " annotation :" + isActiveMethod.getName() +
          "() and " + method.getName() + "()");
        }
        validateIsActiveMethod(method);
        isActiveMethod = method;
      }

    }

    // Properties, reset and is-active methods alone do not make a valid sensor; at least one
    // snapshot or attribute is required.
    if(snapshotDescriptors.isEmpty() && attributeDescriptors.isEmpty())
    {
      // A sensor class must define at least one snapshot or attribute.
      throw new RuntimeException("No sensor attributes defined for annotated sensor class: " +
        annotatedClass.getName());
    }

    // Roles with no annotated method are passed as null inside their ResetDescriptor or
    // IsActiveDescriptor.
    return new SensorDescriptor(sensorAnnotation.sensorType(),
      snapshotDescriptors, attributeDescriptors, propertyDescriptors, new SensorDescriptor.ResetDescriptor(resetMethod,
      lastResetTimeMethod), new SensorDescriptor.IsActiveDescriptor(isActiveMethod), splitTags(sensorAnnotation.tags()));
  }

  /**
   * Splits on commas and drops the whitespace around them, so "a, b ,c" gives {a, b, c}, and
   * repeated tags collapse into one set entry. A blank or whitespace-only string gives an
   * immutable empty set.
   */
  private static Set<String> splitTags(String tags)
  {
    if (tags.trim().length() > 0)
    {
      return new HashSet<String>(Arrays.asList(tags.split("\\s*,\\s*")));
    }
    else
    {
      return Collections.emptySet();
    }
  }

  /**
   * Returns null for a method without Snapshot so callers can offer every method. Nested types are
   * scanned only for snapshots and attributes; properties and the reset or active roles are not
   * collected inside a snapshot.
   */
  private static SensorDescriptor.SnapshotDescriptor createSnapshotDescriptor(Method method)
  {
    Snapshot annotation = getMethodAnnotation(method, Snapshot.class);
    if(annotation == null)
    {
      return null;
    }

    //TODO handle snapshots loops
    Class snapshotClass = method.getReturnType();
    List<SensorDescriptor.SnapshotDescriptor> snapshotDescriptors = new ArrayList<SensorDescriptor.SnapshotDescriptor>();
    List<SensorDescriptor.AttributeDescriptor> attributeDescriptors = new ArrayList<SensorDescriptor.AttributeDescriptor>();

    // Recurses through createSnapshotDescriptor, so snapshots may nest to any depth along return
    // types.
    for(Method snapshotMethod : snapshotClass.getMethods())
    {
      SensorDescriptor.SnapshotDescriptor snapshotDescriptor = createSnapshotDescriptor(snapshotMethod);
      if (snapshotDescriptor != null)
      {
        snapshotDescriptors.add(snapshotDescriptor);

      }

      SensorDescriptor.AttributeDescriptor attributeDescriptor = createAttributeDescriptor(snapshotMethod);
      if (attributeDescriptor != null)
      {
        attributeDescriptors.add(attributeDescriptor);

      }
    }

    return new SensorDescriptor.SnapshotDescriptor(method, annotation.attributeNamePrefix(), snapshotDescriptors,
      attributeDescriptors);
  }

  private static SensorDescriptor.AttributeDescriptor createAttributeDescriptor(Method method)
  {
    Attribute annotation = getMethodAnnotation(method, Attribute.class);
    if(annotation == null)
    {
      return null;
    }
    String name = annotation.name();
    String dataTypeName = annotation.dataType();
    String metricTypeName = annotation.metricType();
    AttributeDataType dataType;
    // The default metric type applies unless the annotation names one.
    AttributeMetricType metricType = AnnotatedSensor.DEFAULT_METRIC_TYPE;

    // Validation runs before the name or type is derived, so a method with parameters or a void
    // return fails here.
    validateAccessorMethod(method, Attribute.class);

    // NULL_DEFAULT_VALUE marks an unset name, which is then derived from the method name, e.g.
    // getRequestCount gives RequestCount.
    if(name.equals(Attribute.NULL_DEFAULT_VALUE))
    {
      name = getNameFromAccessorMethod(method);
    }

    if(!dataTypeName.equals(Attribute.NULL_DEFAULT_VALUE))
    {
      // An explicit data type is upper-cased before valueOf, so "long" matches LONG; a name with
      // no matching constant throws IllegalArgumentException.
      dataType = AttributeDataType.valueOf(dataTypeName.toUpperCase());
    }
    else
    {
      // Without an explicit type, the type is inferred from the accessor's return type.
      dataType = getDataType(method.getReturnType());
    }

    if(!metricTypeName.equals(Attribute.NULL_DEFAULT_VALUE))
    {
      metricType = AttributeMetricType.valueOf(metricTypeName.toUpperCase());
    }

    return new SensorDescriptor.AttributeDescriptor(name, dataType, metricType, method, splitTags(annotation.tags()));
  }

  /**
   * Same validation and naming rules as attributes; a property carries only a name and its
   * accessor.
   */
  private static SensorDescriptor.PropertyDescriptor createPropertyDescriptor(Method method)
  {
    Property annotation = getMethodAnnotation(method, Property.class);
    if(annotation == null)
    {
      return null;
    }
    String name = annotation.name();

    validateAccessorMethod(method, Property.class);

    if(name.equals(Property.NULL_DEFAULT_VALUE))
    {
      name = getNameFromAccessorMethod(method);
    }

    return new SensorDescriptor.PropertyDescriptor(name, method);
  }

  /**
   * Shared accessor check: no parameters and a return type other than primitive void or Void.
   */
  private static void validateAccessorMethod(Method method, Class annotation)
  {
    if(method.getParameterTypes().length > 0)
    {
      throw new RuntimeException(annotation.getSimpleName() +
        " annotation can only be applied to no argument methods");
    }

    if(method.getReturnType() == void.class || method.getReturnType() == Void.class)
    {
      throw new RuntimeException(annotation.getSimpleName() +
        " annotation can only be applied to accessor methods");
    }
  }

  /**
   * A reset method only needs to take no parameters; its return type is not checked.
   */
  private static void validateResetMethod(Method method)
  {
    if(method.getParameterTypes().length > 0)
    {
      throw new RuntimeException(ResetMethod.class.getSimpleName() +
        " annotation can only be applied to no argument methods");
    }
  }

  private static void validateLastResetTimeMethod(Method method)
  {
    validateAccessorMethod(method, LastResetTimeMethod.class);

    // isAssignableFrom on primitive long is true only for long itself, so a boxed Long return type
    // is rejected.
    if(!long.class.isAssignableFrom(method.getReturnType()))
    {
      throw new RuntimeException(LastResetTimeMethod.class.getSimpleName() +
        " annotation can only be applied to accessor methods of type long");
    }
  }

  private static void validateIsActiveMethod(Method method)
  {
    validateAccessorMethod(method, IsActiveMethod.class);

    // As with the last-reset-time check, only primitive boolean passes; Boolean is rejected.
    if(!boolean.class.isAssignableFrom(method.getReturnType()))
    {
      throw new RuntimeException(IsActiveMethod.class.getSimpleName() +
        " annotation can only be applied to accessor methods of type boolean");
    }
  }

  /**
   * Strips a leading "get" or "is": getCount gives Count, isHealthy gives Healthy, and any other
   * name is returned unchanged.
   */
  private static String getNameFromAccessorMethod(Method method)
  {
    String name = method.getName();

    if(name.startsWith("get"))
    {
      return name.substring(3);
    }
    else if(name.startsWith("is"))
    {
      return name.substring(2);
    }
    return name;
  }

  /**
   * Matches the return type's simple name, upper-cased, against AttributeDataType, e.g. long gives
   * valueOf("LONG"). int is special-cased because its name does not spell INTEGER, and a type with
   * no matching constant throws IllegalArgumentException.
   */
  private static AttributeDataType getDataType(Class<?> returnType)
  {
    String dataTypeName = returnType.getSimpleName();

    if(dataTypeName.equals("int"))
    {
      return AttributeDataType.INTEGER;
    }
    return AttributeDataType.valueOf(dataTypeName.toUpperCase());
  }

  private static Sensor getSensorAnnotation(Class annotatedClass)
  {
    return (Sensor)AnnotationUtils.findAnnotation(annotatedClass, Sensor.class);
  }

  private static <T extends Annotation> boolean isAnnotationPresent(Method method, Class<T> annotationClass)
  {
    return getMethodAnnotation(method, annotationClass) != null;
  }

  private static <T extends Annotation> T getMethodAnnotation(Method method, Class<T> annotationClass)
  {
    return (T)AnnotationUtils.findAnnotation(method, annotationClass);
  }
}
