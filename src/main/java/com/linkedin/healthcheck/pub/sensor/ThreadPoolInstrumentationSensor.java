/*
 * Extends the queue sensor with thread pool readings from a ThreadPoolInstrumentation, the same
 * object the parent reads its queue statistics from. getAttribute asks the parent first and tries
 * the nine pool names only when the parent returns null, and getAttributes appends those nine
 * readings after the parent's array. The config class stores the pool instrumentation through the
 * parent's queue setter and casts it back on read, so one field serves both classes.
 */
package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.util.concurrent.ThreadPoolInstrumentation;

/**
 * A sensor implementation for ThreadPoolInstrumentation.
 */
@SuppressWarnings("javadoc")
public class ThreadPoolInstrumentationSensor extends QueueInstrumentationSensor
{
  /**
   * Installed by this class's Config constructor, which runs after the parent's and so replaces
   * the queue sensor's default type.
   */
  private static final String     DEFAULT_SENSOR_TYPE                 = "ThreadPoolInstrumentation Sensor";
  
  /**
   * Key of a property captured once in the constructor; it is not refreshed if the pool's maximum
   * size later changes.
   */
  private static final String     MAXIMUM_SIZE_PROPERTY               = "ThreadPoolMaximumSize";
  
  private static final String     MAX_THREAD_POOL_SIZE                = "MaxThreadPoolSize";
  
  private static final String     CURRENT_ACTIVE_COUNT                = "CurrentThreadPoolActiveCount";
  
  private static final String     ACTIVE_COUNT_MAX                    = "ThreadPoolActiveCountMax";
  
  private static final String     CURRENT_SIZE                        = "CurrentThreadPoolSize";
  
  private static final String     SIZE_MAX                            = "ThreadPoolSizeMax";
 
  /**
   * Shares a Java constant name with the parent but holds a different string; since the parent
   * checks its own CurrentQueueSize first, every pool name must stay distinct from all parent
   * attribute names.
   */
  private static final String     CURRENT_QUEUE_SIZE                  = "CurrentThreadPoolQueueSize";
  
  private static final String     QUEUE_SIZE_MAX                      = "ThreadPoolQueueSizeMax";
  
  private static final String     CURRENT_QUEUE_REMAINING_CAPACITY    = "CurrentThreadPoolRemainingCapacity";
  
  private static final String     QUEUE_REMAINING_CAPACITY_MIN        = "ThreadPoolRemainingCapacityMin";
  
  /**
   * Same instance as the parent's queue instrumentation, held under the narrower type so the pool
   * getters can be called directly.
   */
  private final ThreadPoolInstrumentation _threadPoolInstrumentation;
  
  public ThreadPoolInstrumentationSensor(Config config)
  {
    // The parent constructor runs first, reads the instrumentation through the config and sets the
    // Interval property before the pool field here is assigned.
    super(config);
    
    // Casts inside Config; if a plain QueueInstrumentation was set through the parent setter, this
    // throws ClassCastException after the parent constructor has already finished.
    _threadPoolInstrumentation = config.getThreadPoolInstrumentation();
    setProperty(MAXIMUM_SIZE_PROPERTY, String.valueOf(_threadPoolInstrumentation.getThreadPoolMaximumSize()));
  }
  
  @Override
  public SensorAttribute getAttribute(String name)
  {
    // Parent names win: only a null from the parent, meaning a name it does not know, leads to the
    // pool checks below.
    SensorAttribute attribute = super.getAttribute(name);
    if (attribute == null)
    {
      if (name.equals(MAX_THREAD_POOL_SIZE))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getThreadPoolMaximumSize(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
      else if (name.equals(CURRENT_ACTIVE_COUNT))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getCurrentThreadPoolActiveCount(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
      else if (name.equals(ACTIVE_COUNT_MAX))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getThreadPoolActiveCountMax(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
      else if (name.equals(CURRENT_SIZE))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getCurrentThreadPoolSize(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
      else if (name.equals(SIZE_MAX))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getThreadPoolSizeMax(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
      else if (name.equals(CURRENT_QUEUE_SIZE))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getCurrentThreadPoolQueueSize(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
      else if (name.equals(QUEUE_SIZE_MAX))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getThreadPoolQueueSizeMax(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
      else if (name.equals(CURRENT_QUEUE_REMAINING_CAPACITY))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getCurrentThreadPoolRemainingCapacity(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
      else if (name.equals(QUEUE_REMAINING_CAPACITY_MIN))
      {
        attribute = new SensorAttribute(this, name, _threadPoolInstrumentation.getThreadPoolRemainingCapacityMin(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
      }
    }
    
    // Still null when the name matches neither a parent name nor any pool branch.
    return attribute;
  }
  
  @Override
  public SensorAttribute[] getAttributes()
  {
    SensorAttribute[] queueAttributes = super.getAttributes();
    // The literal 9 must equal the number of appends below; for example, 26 parent entries give a
    // length of 35 filled at indices 26 to 34, and a mismatch either leaves trailing nulls or
    // overruns the array.
    SensorAttribute[] allAttributes = new SensorAttribute[queueAttributes.length+9];
    System.arraycopy(queueAttributes, 0, allAttributes, 0, queueAttributes.length);
    int index = queueAttributes.length;
    
    allAttributes[index++] = getAttribute(MAX_THREAD_POOL_SIZE);
    allAttributes[index++] = getAttribute(CURRENT_ACTIVE_COUNT);
    allAttributes[index++] = getAttribute(ACTIVE_COUNT_MAX);
    allAttributes[index++] = getAttribute(CURRENT_SIZE);
    allAttributes[index++] = getAttribute(SIZE_MAX);
    allAttributes[index++] = getAttribute(CURRENT_QUEUE_SIZE);
    allAttributes[index++] = getAttribute(QUEUE_SIZE_MAX);
    allAttributes[index++] = getAttribute(CURRENT_QUEUE_REMAINING_CAPACITY);
    allAttributes[index++] = getAttribute(QUEUE_REMAINING_CAPACITY_MIN);
    
    return allAttributes;
  }
  
  
  /** The configuration class for the ThreadPoolInstrumentationSensor */
  public static class Config extends QueueInstrumentationSensor.Config
  {
    /** Creates a new Config object for the ThreadPoolInstrumentationSensor. */
    public Config()
    {
      setSensorType(DEFAULT_SENSOR_TYPE);
    }
    
    /** The ThreadPoolInstrumentation to instrument (required) */
    public ThreadPoolInstrumentation getThreadPoolInstrumentation()
    {
      // Reads through the parent's required getter, then casts; there is no separate field for the
      // pool instrumentation.
      return (ThreadPoolInstrumentation)getQueueInstrumentation();
    }
    /** The ThreadPoolInstrumentation to instrument (required) */
    public void setThreadPoolInstrumentation(ThreadPoolInstrumentation threadPoolInstrumentation)
    {
      // Stores into the parent's field, so a later setQueueInstrumentation call replaces this
      // value as well.
      setQueueInstrumentation(threadPoolInstrumentation);
    }
  }
}
