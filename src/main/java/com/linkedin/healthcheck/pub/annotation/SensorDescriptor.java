/*
 * Holds the reflection metadata that AnnotatedSensor uses to read a bean: the sensor type and
 * tags, a tree of snapshot descriptors, the top-level attribute and property descriptors, and
 * optional reset and active-check descriptors. Every field is final and set once in the
 * constructor, and the nested classes are plain holders of the same kind. The attribute and
 * property lists are wrapped read-only, while the snapshot list and the tags are kept as passed.
 */
package com.linkedin.healthcheck.pub.annotation;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Defines the attributes of a sensor type, e.g. name or properties.
 */
class SensorDescriptor {

    /**
     * Callers should not change the attribute or property lists they pass in afterwards, since the
     * read-only wrappers still show changes made to the underlying lists.
     */
    protected SensorDescriptor(String sensorType,
                               List<SnapshotDescriptor> snapshotDescriptors,
                               List<AttributeDescriptor> attributeDescriptors,
                               List<PropertyDescriptor> propertyDescriptors,
                               ResetDescriptor resetDescriptor,
                               IsActiveDescriptor isActiveDescriptor,
                               Set<String> tags) {
        _sensorType = sensorType;
        _snapshotDescriptors = snapshotDescriptors;
        _attributeDescriptors = Collections.unmodifiableList(attributeDescriptors);
        _propertyDescriptors = Collections.unmodifiableList(propertyDescriptors);
        _resetDescriptor = resetDescriptor;
        _isActiveDescriptor = isActiveDescriptor;
        _tags = tags;
    }

    /**
     * @return the name of the sensor attributeType.  Different sensor could share the same name.
     */
    public String getSensorType() {
        return _sensorType;
    }

    public List<SnapshotDescriptor> getSnapshotDescriptors() {
        // Returns the stored list itself, so any change made through it reaches every
        // AnnotatedSensor that uses this descriptor.
        return _snapshotDescriptors;
    }

    public List<AttributeDescriptor> getAttributeDescriptors() {
        return _attributeDescriptors;
    }

    public List<PropertyDescriptor> getPropertyDescriptors() {
        return _propertyDescriptors;
    }

    public ResetDescriptor getResetDescriptor() {
        return _resetDescriptor;
    }

    public IsActiveDescriptor getIsActiveDescriptor() {
        return _isActiveDescriptor;
    }

    public Set<String> getTags() {
        return _tags;
    }

    /**
     * One node of the snapshot tree: the accessor returns an object from which the nested
     * snapshots and attributes are then read, and the prefix is put before every name beneath it.
     */
    protected static class SnapshotDescriptor {
        public SnapshotDescriptor(Method snapshotAccessor,
                                  String attributeNamePrefix,
                                  List<SnapshotDescriptor> snapshotDescriptors,
                                  List<AttributeDescriptor> attributeDescriptors) {
            _snapshotAccessor = snapshotAccessor;
            _attributeNamePrefix = attributeNamePrefix;
            _snapshotDescriptors = snapshotDescriptors;
            _attributeDescriptors = attributeDescriptors;
        }

        /**
         * Invoked on the parent object: the bean for a top-level snapshot, or the parent snapshot
         * for a nested one.
         */
        public Method getSnapshotAccessor() {
            return _snapshotAccessor;
        }

        public String getAttributeNamePrefix() {
            return _attributeNamePrefix;
        }

        public List<SnapshotDescriptor> getSnapshotDescriptors() {
            return _snapshotDescriptors;
        }

        public List<AttributeDescriptor> getAttributeDescriptors() {
            return _attributeDescriptors;
        }

        private final Method _snapshotAccessor;
        private final String _attributeNamePrefix;
        private final List<SnapshotDescriptor> _snapshotDescriptors;
        private final List<AttributeDescriptor> _attributeDescriptors;
    }

    /**
     * Describes one attribute accessor together with the data type, metric type and tags copied
     * onto each SensorAttribute built from it.
     */
    protected static class AttributeDescriptor {
        protected AttributeDescriptor(String name, AttributeDataType type, AttributeMetricType metricType, Method accessorMethod, Set<String> tags) {
            _name = name;
            _type = type;
            _metricType = metricType;
            _accessorMethod = accessorMethod;
            _tags = tags;
        }

        public String getName() {
            return _name;
        }

        public AttributeDataType getType() {
            return _type;
        }

        public AttributeMetricType getMetricType() {
            return _metricType;
        }

        /**
         * Called with no arguments on the bean or on the enclosing snapshot object.
         */
        public Method getAccessorMethod() {
            return _accessorMethod;
        }

        public Set<String> getTags() {
            return _tags;
        }

        private final String _name;
        private final AttributeDataType _type;
        private final AttributeMetricType _metricType;
        private final Method _accessorMethod;
        private final Set<String> _tags;
    }

    /**
     * Names one property accessor; AnnotatedSensor calls it once per sensor and stores the result
     * as text.
     */
    static public class PropertyDescriptor {
        protected PropertyDescriptor(String name, Method accessorMethod) {
            _name = name;
            _accessorMethod = accessorMethod;
        }

        public String getName() {
            return _name;
        }

        public Method getAccessorMethod() {
            return _accessorMethod;
        }

        private final String _name;
        private final Method _accessorMethod;
    }

    /**
     * Either method may be null; AnnotatedSensor then skips the reset or falls back to its
     * start-up time.
     */
    static public class ResetDescriptor {
        public ResetDescriptor(Method resetMethod, Method lastResetTimeMethod) {
            _resetMethod = resetMethod;
            _lastResetTimeMethod = lastResetTimeMethod;
        }

        public Method getResetMethod() {
            return _resetMethod;
        }

        public Method getLastResetTimeMethod() {
            return _lastResetTimeMethod;
        }

        private final Method _resetMethod;
        private final Method _lastResetTimeMethod;
    }

    /**
     * A null method makes AnnotatedSensor treat the sensor as active.
     */
    static public class IsActiveDescriptor {
        public IsActiveDescriptor(Method activeMethod) {
            _isActiveMethod = activeMethod;
        }

        public Method getIsActiveMethod() {
            return _isActiveMethod;
        }

        private final Method _isActiveMethod;
    }

    private final String _sensorType;
    private final List<SnapshotDescriptor> _snapshotDescriptors;
    private final List<AttributeDescriptor> _attributeDescriptors;
    private final List<PropertyDescriptor> _propertyDescriptors;
    /**
     * May be null; AnnotatedSensor checks it before use, as it does the active-check descriptor.
     */
    private final ResetDescriptor _resetDescriptor;
    private final IsActiveDescriptor _isActiveDescriptor;
    private final Set<String> _tags;
}
