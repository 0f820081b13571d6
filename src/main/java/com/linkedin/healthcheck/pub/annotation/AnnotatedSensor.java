/*
 * Exposes an annotated bean as a Sensor through reflection. At construction it fetches the class's
 * SensorDescriptor, reads every property accessor once into a fixed map, and records the clock
 * time. Each getAttributes call invokes the accessors again, walking the snapshot tree depth-first
 * and then the top-level attributes, so every call returns fresh SensorAttribute objects. The
 * reset, last-reset-time and active checks call optional bean methods and fall back to defaults
 * when a method is absent or its call throws.
 */
package com.linkedin.healthcheck.pub.annotation;

import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xeril.log.Log;
import org.xeril.util.clock.Clock;
import org.xeril.util.clock.SystemClock;
import org.xeril.util.config.ConfigHelper;

/**
 * Adapter for annotated sensors.
 */
public class AnnotatedSensor implements com.linkedin.healthcheck.pub.Sensor {

    public static final AttributeMetricType DEFAULT_METRIC_TYPE = AttributeMetricType.COUNTER;

    public AnnotatedSensor(Config config) {
        this(config.getSensorName(), getAnnotatedClass(config), config.getBean(), config.getClock());
    }

    /**
     * Uses the configured class when one is set, otherwise the bean's runtime class, so the
     * annotations can be read from a class other than the bean's own.
     */
    private static Class getAnnotatedClass(Config config) {
        Class annotatedClass = config.getAnnotatedClass();
        return (annotatedClass != null ? annotatedClass : config.getBean().getClass());
    }

    public AnnotatedSensor(String sensorName, Class annotatedClass, Object bean, Clock clock) {
        _sensorName = sensorName;
        _annotatedClass = annotatedClass;
        _bean = bean;
        // The descriptor must be fetched before properties are read, since the property accessors
        // come from it.
        _sensorDescriptor = SensorDescriptorFactory.getSensorDescriptor(annotatedClass);
        _properties = getSensorProperties(_sensorDescriptor.getPropertyDescriptors(), bean);
        // Serves as the last reset time when the bean supplies none.
        _startUpTime = clock.currentTimeMillis();
    }

    /**
     * Calls each property accessor on the bean and stores the result as text. A failing call is
     * logged and that property is left out, and a null result is stored as the string "null". The
     * map is read-only, so later changes in the bean are not reflected.
     */
    private static Map<String, String> getSensorProperties(List<SensorDescriptor.PropertyDescriptor> propertyDescriptors,
                                                           Object bean) {
        Map<String, String> properties = new HashMap<String, String>();
        for (SensorDescriptor.PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            Method accessorMethod = propertyDescriptor.getAccessorMethod();
            Object attributeValue = null;
            try {
                attributeValue = accessorMethod.invoke(bean);
            }
            catch (Exception exc) {
                _log.error("Failed to read property " + propertyDescriptor.getName() + " from bean " + bean);
                continue;
            }
            properties.put(propertyDescriptor.getName(), attributeValue != null ? attributeValue.toString() : "null");
        }
        return Collections.unmodifiableMap(properties);
    }

    public SensorAttribute getAttribute(String attributeName) {
        // Builds the full attribute array, invoking every accessor, just to find one name; the
        // first match wins and an unknown name gives null.
        for(SensorAttribute sensorAttribute : getAttributes()) {
            if (sensorAttribute.getName().equals(attributeName)) {
                return sensorAttribute;
            }
        }
        return null;
    }

    public SensorAttribute[] getAttributes() {
        List<SensorAttribute> sensorAttributes = new ArrayList<SensorAttribute>();
        // Snapshot-derived attributes come first, each tree starting from its own prefix;
        // top-level attributes follow with an empty prefix.
        for (SensorDescriptor.SnapshotDescriptor snapshotDescriptor : _sensorDescriptor.getSnapshotDescriptors()) {
            appendSnapshotAttributes(_bean,
                                     snapshotDescriptor.getAttributeNamePrefix(),
                                     sensorAttributes,
                                     snapshotDescriptor);
        }
        for (SensorDescriptor.AttributeDescriptor attributeDescriptor: _sensorDescriptor.getAttributeDescriptors()) {
            sensorAttributes.add(createSensorAttribute(_bean, "", attributeDescriptor));
        }
        return sensorAttributes.toArray(new SensorAttribute[sensorAttributes.size()]);
    }

    private SensorAttribute createSensorAttribute(Object bean, String attributeNamePrefix, SensorDescriptor.AttributeDescriptor attributeDescriptor) {
        Method accessorMethod = attributeDescriptor.getAccessorMethod();
        Object attributeValue = null;
        try {
            attributeValue = accessorMethod.invoke(bean);
        }
        catch (Exception exc) {
            // A failing accessor does not drop the attribute: the thrown exception becomes its
            // value.
            attributeValue = exc;
        }

        // The prefix is prepended as is, so prefix "pool" and name "Size" give "poolSize".
        String sensorAttributeName = attributeNamePrefix + attributeDescriptor.getName();
        return new SensorAttribute(this, sensorAttributeName, attributeValue, attributeDescriptor.getType(), attributeDescriptor.getMetricType(), attributeDescriptor.getTags());
    }

    private void appendSnapshotAttributes(Object bean, String attributeNamePrefix, List<SensorAttribute> sensorAttributes, SensorDescriptor.SnapshotDescriptor snapshotDescriptor) {
        Object snapshot;
        try {
            // The snapshot is read once and then serves as the target for every nested snapshot
            // and attribute below it, so all of them come from the same object.
            snapshot = snapshotDescriptor.getSnapshotAccessor().invoke(bean);
        }
        catch (Exception exc) {
            _log.error("Failed to read snapshot for " + snapshotDescriptor.getAttributeNamePrefix() + " attributes",exc);
            // A failed snapshot read drops its whole subtree, including nested snapshots.
            return;
        }
        for (SensorDescriptor.SnapshotDescriptor childSnapshotDescriptor : snapshotDescriptor.getSnapshotDescriptors()) {
            // Child prefixes extend the parent's, so "db", "Pool" and "Size" give "dbPoolSize".
            appendSnapshotAttributes(snapshot,
                                     attributeNamePrefix + childSnapshotDescriptor.getAttributeNamePrefix(),
                                     sensorAttributes,
                                     childSnapshotDescriptor);
        }
        for (SensorDescriptor.AttributeDescriptor attributeDescriptor: snapshotDescriptor.getAttributeDescriptors()) {
            sensorAttributes.add(createSensorAttribute(snapshot, attributeNamePrefix, attributeDescriptor));
        }
    }

    public String getName() {
        return _sensorName;
    }

    public String getSensorType() {
        return _sensorDescriptor.getSensorType();
    }

    /**
     * Reports the annotated class, which may differ from the bean's class when Config sets one.
     */
    public String getSensorClassname() {
        return _annotatedClass.getName();
    }

    public Map<String, String> getProperties() {
        return _properties;
    }

    public Set<String> getTags() {
        return _sensorDescriptor.getTags();
    }

    /**
     * Rebuilds all attributes to look up one name; returns null when the name is unknown.
     */
    protected Set<String> getAttributeTags(String attributeName) {
        SensorAttribute attribute = getAttribute(attributeName);
        return (attribute != null ? attribute.getTags() : null);
    }

    public void reset() {
        SensorDescriptor.ResetDescriptor resetDescriptor = _sensorDescriptor.getResetDescriptor();
        // Both the descriptor and its method are optional; without either, reset does nothing.
        if (resetDescriptor != null) {
            Method resetMethod = resetDescriptor.getResetMethod();
            if (resetMethod != null) {
                try {
                    resetMethod.invoke(_bean);
                }
                catch (Exception exc) {
                    _log.error("Call to reset method " + resetMethod.getName() + " failed", exc);
                }
            }
        }
    }

    public long getLastResetTime() {
        SensorDescriptor.ResetDescriptor resetDescriptor = _sensorDescriptor.getResetDescriptor();
        if (resetDescriptor != null) {
            Method lastResetTimeMethod = resetDescriptor.getLastResetTimeMethod();
            if (lastResetTimeMethod != null) {
                try {
                    // The bean method's result is cast to Long; any failure is logged and the
                    // start-up time is returned instead.
                    return ((Long)lastResetTimeMethod.invoke(_bean)).longValue();
                }
                catch (Exception exc) {
                    _log.error("Call to lastResetTime method " + lastResetTimeMethod.getName() + " failed", exc);
                }
            }
        }
        return _startUpTime;
    }

    public boolean isSensorActive() {
        SensorDescriptor.IsActiveDescriptor isActiveDescriptor = _sensorDescriptor.getIsActiveDescriptor();
        if (isActiveDescriptor != null) {
            Method isActiveMethod = isActiveDescriptor.getIsActiveMethod();
            if (isActiveMethod != null) {
                try {
                    return ((Boolean)isActiveMethod.invoke(_bean)).booleanValue();
                }
                catch (Exception exc) {
                    _log.error("Call to isActive method " + isActiveMethod.getName() + " failed", exc);
                }
            }
        }
        // A sensor without a working isActive method counts as active.
        return true;
    }

    /**
     * Bean-style settings for the Config constructor; the name, bean and clock are read through
     * ConfigHelper.getRequired, while the annotated class may stay null.
     */
    static public class Config {
        public String getSensorName() {
            return ConfigHelper.getRequired(_sensorName);
        }

        public void setSensorName(String sensorName) {
            _sensorName = sensorName;
        }

        public Class getAnnotatedClass() {
            return _annotatedClass;
        }

        public void setAnnotatedClass(Class annotatedClass) {
            _annotatedClass = annotatedClass;
        }

        public Object getBean() {
            return ConfigHelper.getRequired(_bean);
        }

        public void setBean(Object bean) {
            _bean = bean;
        }

        public Clock getClock() {
            return ConfigHelper.getRequired(_clock);
        }

        public void setClock(Clock clock) {
            _clock = clock;
        }

        private String _sensorName;
        private Class _annotatedClass;
        private Object _bean;
        /**
         * Defaults to the system clock unless setClock replaces it.
         */
        private Clock _clock = SystemClock.instance();
    }

    public static final Log _log = Log.getLog(AnnotatedSensor.class.getName());

    private final String _sensorName;
    private final Class _annotatedClass;
    private final Object _bean;
    private final SensorDescriptor _sensorDescriptor;
    private final Map<String, String> _properties;
    private final long _startUpTime;
}
