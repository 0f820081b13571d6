/*
 * Exposes the statistics of one QueueInstrumentation as named sensor attributes, each tagged with
 * a data type and a metric type. getAttribute turns a name into one live reading through a chain
 * of exact string comparisons and returns null for names it does not know. getAttributes calls it
 * once for each known name, so the two stay in step only if every name in that array also has a
 * branch. Reset, last reset time and the activity test all go to the same instrumentation object,
 * which is the only state held here beyond what AbstractSensor keeps.
 */
package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.util.QueueInstrumentation;

import java.util.Map;
import java.util.Set;

import org.xeril.log.Log;
import org.xeril.util.clock.Timespan;
import org.xeril.util.config.ConfigHelper;

/** The QueueInstrumentationSensor provides a sensor implementation for generic queue instrumentation. */
@SuppressWarnings("javadoc")
public class QueueInstrumentationSensor extends AbstractSensor
{
  public static final String      MODULE                              = QueueInstrumentationSensor.class.getName();
  public static final Log         log                                 = Log.getLog(MODULE);
  
  /**
   * Sensor type that Config installs by default; a subclass Config constructor runs after this one
   * and can replace it.
   */
  private static final String     DEFAULT_SENSOR_TYPE                 = "QueueInstrumentation Sensor";
  
  /**
   * Key of the sensor property set once in the constructor; it holds the instrumentation interval
   * as text, not as a live attribute.
   */
  private static final String     INTERVAL_PROPERTY                   = "Interval";
  
  /**
   * The constants from here down are the attribute names callers pass to getAttribute, matched
   * exactly and case-sensitively with String.equals. A subclass that asks this getAttribute first
   * must use different strings, or this class answers for them.
   */
  private static final String     INTERVAL_END_TIME                   = "IntervalEndTime";
  
  private static final String     CURRENT_QUEUE_SIZE                  = "CurrentQueueSize";
  
  private static final String     CURRENT_ENQUEUE_COUNT_TOTAL         = "CurrentEnqueueCountTotal";
  
  private static final String     CURRENT_DEQUEUE_COUNT_TOTAL         = "CurrentDequeueCountTotal";
  
  private static final String     CURRENT_ERROR_COUNT_TOTAL           = "CurrentErrorCountTotal";
  
  private static final String     ENQUEUES_IN_LAST_SECOND             = "EnqueuesInLastSecond";
 
  private static final String     ENQUEUE_COUNT                       = "EnqueueCount";
  
  private static final String     ENQUEUE_COUNT_TOTAL                 = "EnqueueCountTotal";
  
  private static final String     DEQUEUE_COUNT                       = "DequeueCount";
  
  private static final String     DEQUEUE_COUNT_TOTAL                 = "DequeueCountTotal";
  
  private static final String     ERROR_COUNT                         = "ErrorCount";
  
  private static final String     ERROR_COUNT_TOTAL                   = "ErrorCountTotal";
  
  private static final String     ERROR_RATE                          = "ErrorRate";
  
  private static final String     ENQUEUES_PER_SECOND                 = "EnqueuesPerSecond";
  
  private static final String     OUTSTANDING_QUEUE_SIZE              = "OutstandingQueueSize";
  
  private static final String     OUTSTANDING_ENQUEUE_TIME_AVG        = "OutstandingEnqueueTimeAvg";
  
  private static final String     QUEUE_SIZE_MAX                      = "QueueSizeMax";
  
  private static final String     WAIT_TIME_MIN                       = "WaitTimeMin";
  
  private static final String     WAIT_TIME_AVG                       = "WaitTimeAvg";
  
  private static final String     WAIT_TIME_STD_DEV                   = "WaitTimeStdDev";
  
  private static final String     WAIT_TIME_MAX                       = "WaitTimeMax";
  
  private static final String     WAIT_TIME_50PCT                     = "WaitTime50Pct";
  
  private static final String     WAIT_TIME_90PCT                     = "WaitTime90Pct";
  
  private static final String     WAIT_TIME_95PCT                     = "WaitTime95Pct";
  
  private static final String     WAIT_TIME_99PCT                     = "WaitTime99Pct";
  
  private static final String     TIME_SINCE_LAST_ENQUEUE             = "TimeSinceLastEnqueue";

  /**
   * Source of every attribute value; it is never replaced after construction, and any reset made
   * on this object elsewhere also shows up here through getLastResetTime.
   */
  private final QueueInstrumentation     _queueInstrumentation;
  
  public QueueInstrumentationSensor(Config config)
  {
    // Unpacks the config into the full constructor; the instrumentation is read through
    // ConfigHelper.getRequired in Config, so construction depends on it having been set.
    this(config.getSensorName(), config.getSensorType(), config.getActivityThreshold(), config.getTags(), config.getAttributeTags(), config.getQueueInstrumentation());
  }
  
  public QueueInstrumentationSensor(String sensorName, String sensorType, int activityThreshold, Set<String> tags, Map<String, Set<String>> attributeTags, QueueInstrumentation queueInstrumentation)
  {
    // AbstractSensor keeps the name, type, threshold and tags; getAttributeTags and
    // getActivityThreshold below read them back.
    super(sensorName, sensorType, activityThreshold, tags, attributeTags);

    _queueInstrumentation = queueInstrumentation;
    // getInterval is read as milliseconds, so 60000 becomes the canonical Timespan text for one
    // minute; the property is set only here, so a later change of interval is not reflected, and a
    // null instrumentation throws NullPointerException at this line.
    setProperty(INTERVAL_PROPERTY, Timespan.milliseconds(_queueInstrumentation.getInterval()).getCanonicalString());
  }
  
  @Override
  public String getSensorClassname()
  {
    // Uses the runtime class instead of a literal, so subclasses such as
    // ThreadPoolInstrumentationSensor report their own name without overriding this.
    return this.getClass().getName();
  }
  
  @Override
  public SensorAttribute getAttribute(String name)
  {
    // Each branch reads the value from the instrumentation at call time, so two calls may differ;
    // a null name throws NullPointerException at this first comparison.
    if (name.equals(INTERVAL_END_TIME))
    {
      // Reported as a DATETIME with the TIMESTAMP metric type, a point in time rather than a count
      // or a duration.
      return new SensorAttribute(this, INTERVAL_END_TIME, _queueInstrumentation.getIntervalEndTime(), AttributeDataType.DATETIME, AttributeMetricType.TIMESTAMP, getAttributeTags(name));
    }
    else if (name.equals(CURRENT_QUEUE_SIZE))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getCurrentQueueSize(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(CURRENT_ENQUEUE_COUNT_TOTAL))
    {
      // The three Current*Total readings are typed LONG while the other totals below are INTEGER;
      // every total uses COUNTER, while the plain per-name counts use GAUGE.
      return new SensorAttribute(this, name, _queueInstrumentation.getCurrentEnqueueCountTotal(), AttributeDataType.LONG, AttributeMetricType.COUNTER, getAttributeTags(name));
    }
    else if (name.equals(CURRENT_DEQUEUE_COUNT_TOTAL))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getCurrentDequeueCountTotal(), AttributeDataType.LONG, AttributeMetricType.COUNTER, getAttributeTags(name));
    }
    else if (name.equals(CURRENT_ERROR_COUNT_TOTAL))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getCurrentErrorCountTotal(), AttributeDataType.LONG, AttributeMetricType.COUNTER, getAttributeTags(name));
    }
    else if (name.equals(ENQUEUES_IN_LAST_SECOND))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getEnqueuesInLastSecond(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(ENQUEUE_COUNT))
    {
      // EnqueueCount is a GAUGE whereas EnqueueCountTotal just below is a COUNTER; the dequeue and
      // error pairs follow the same split.
      return new SensorAttribute(this, name, _queueInstrumentation.getEnqueueCount(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(ENQUEUE_COUNT_TOTAL))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getEnqueueCountTotal(), AttributeDataType.INTEGER, AttributeMetricType.COUNTER, getAttributeTags(name));
    }
    else if (name.equals(ENQUEUES_PER_SECOND))
    {
      // getAttributes lists this rate after ErrorRate even though it is tested earlier here, so
      // the array order is set only by getAttributes.
      return new SensorAttribute(this, name, _queueInstrumentation.getEnqueuesPerSecond(), AttributeDataType.DOUBLE, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(DEQUEUE_COUNT))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getDequeueCount(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(DEQUEUE_COUNT_TOTAL))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getDequeueCountTotal(), AttributeDataType.INTEGER, AttributeMetricType.COUNTER, getAttributeTags(name));
    }
    else if (name.equals(ERROR_COUNT))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getErrorCount(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(ERROR_COUNT_TOTAL))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getErrorCountTotal(), AttributeDataType.INTEGER, AttributeMetricType.COUNTER, getAttributeTags(name));
    }
    else if (name.equals(ERROR_RATE))
    {
      // The only attribute typed COMPUTE_GAUGE; the rate is taken as already computed by the
      // instrumentation.
      return new SensorAttribute(this, name, _queueInstrumentation.getErrorRate(), AttributeDataType.DOUBLE, AttributeMetricType.COMPUTE_GAUGE, getAttributeTags(name));
    }
    else if (name.equals(OUTSTANDING_QUEUE_SIZE))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getOutstandingQueueSize(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(OUTSTANDING_ENQUEUE_TIME_AVG))
    {
      // Time-based readings from here on use the DURATION data type with the GAUGE metric type.
      return new SensorAttribute(this, name, _queueInstrumentation.getOutstandingEnqueueTimeAvg(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(QUEUE_SIZE_MAX))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getQueueSizeMax(), AttributeDataType.INTEGER, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(WAIT_TIME_MIN))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getWaitTimeMin(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(WAIT_TIME_AVG))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getWaitTimeAvg(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(WAIT_TIME_STD_DEV))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getWaitTimeStdDev(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(WAIT_TIME_MAX))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getWaitTimeMax(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(WAIT_TIME_50PCT))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getWaitTime50Pct(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(WAIT_TIME_90PCT))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getWaitTime90Pct(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(WAIT_TIME_95PCT))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getWaitTime95Pct(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(WAIT_TIME_99PCT))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getWaitTime99Pct(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    else if (name.equals(TIME_SINCE_LAST_ENQUEUE))
    {
      return new SensorAttribute(this, name, _queueInstrumentation.getTimeSinceLastEnqueue(), AttributeDataType.DURATION, AttributeMetricType.GAUGE, getAttributeTags(name));
    }
    
    // Unknown names fall through to null instead of throwing; ThreadPoolInstrumentationSensor
    // relies on this null to try its own names.
    return null;
  }

  @Override
  public SensorAttribute[] getAttributes()
  {
    // Builds a new array of 26 entries with one getAttribute call each; because getAttribute is
    // virtual, a subclass override answers these calls, and the values are read one after another
    // rather than as a single snapshot.
    return new SensorAttribute[] {
      getAttribute(INTERVAL_END_TIME),
      getAttribute(CURRENT_QUEUE_SIZE),
      getAttribute(CURRENT_ENQUEUE_COUNT_TOTAL),
      getAttribute(CURRENT_DEQUEUE_COUNT_TOTAL),
      getAttribute(CURRENT_ERROR_COUNT_TOTAL),
      getAttribute(ENQUEUES_IN_LAST_SECOND),
      getAttribute(ENQUEUE_COUNT),
      getAttribute(ENQUEUE_COUNT_TOTAL),
      getAttribute(DEQUEUE_COUNT),
      getAttribute(DEQUEUE_COUNT_TOTAL),
      getAttribute(ERROR_COUNT),
      getAttribute(ERROR_COUNT_TOTAL),
      getAttribute(ERROR_RATE),
      getAttribute(ENQUEUES_PER_SECOND),
      getAttribute(OUTSTANDING_QUEUE_SIZE),
      getAttribute(OUTSTANDING_ENQUEUE_TIME_AVG),
      getAttribute(QUEUE_SIZE_MAX),
      getAttribute(WAIT_TIME_MIN),
      getAttribute(WAIT_TIME_AVG),
      getAttribute(WAIT_TIME_STD_DEV),
      getAttribute(WAIT_TIME_MAX),
      getAttribute(WAIT_TIME_50PCT),
      getAttribute(WAIT_TIME_90PCT),
      getAttribute(WAIT_TIME_95PCT),
      getAttribute(WAIT_TIME_99PCT),
      getAttribute(TIME_SINCE_LAST_ENQUEUE)
    };
  }
  
  @Override
  public void reset()
  {
    // No local reset time is kept, unlike MBeanSensor, because getLastResetTime also reads it from
    // the instrumentation.
    _queueInstrumentation.reset();
  }
  
  @Override
  public long getLastResetTime()
  {
    return _queueInstrumentation.getLastResetTime();
  }
  
  @Override
  public boolean isSensorActive()
  {
    // Active once the current enqueue total reaches the threshold: with a threshold of 10, a total
    // of 9 is inactive and 10 is active.
    return _queueInstrumentation.getCurrentEnqueueCountTotal() >= getActivityThreshold();
  }


  /**
   * The configuration class for the QueueInstrumentationSensor.  
   */
  public static class Config extends AbstractSensor.Config
  {
    /**
     * Holds the instrumentation until the sensor is built; ThreadPoolInstrumentationSensor.Config
     * stores its thread pool instrumentation in this same field.
     */
    private QueueInstrumentation       _queueInstrumentation;
    
    /** Creates a new Config object for the QueueInstrumentationSensor. */
    public Config()
    {
      // Set at construction, so a later setSensorType call on the config still overrides it.
      setSensorType(DEFAULT_SENSOR_TYPE);
    }
    
    /** The QueueInstrumentation that the sensor should use to generate its attributes (required) */
    public QueueInstrumentation getQueueInstrumentation()
    {
      // The requirement is applied through ConfigHelper.getRequired when the value is read, not in
      // the setter, so it first matters when the sensor constructor asks for it.
      return ConfigHelper.getRequired(_queueInstrumentation);
    }
    /** The QueueInstrumentation that the sensor should use to generate its attributes (required) */
    public void setQueueInstrumentation(QueueInstrumentation queueInstrumentation)
    {
      _queueInstrumentation = queueInstrumentation;
    }
  }
}
