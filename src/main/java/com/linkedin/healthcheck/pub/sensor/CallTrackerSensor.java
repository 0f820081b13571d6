package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.util.CallTracker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xeril.util.Utils;
import org.xeril.util.clock.Timespan;
import org.xeril.util.config.ConfigHelper;

/**
 * An AbstractSensor wrapper around a CallTracker. It returns all supported attributes (with the exception of
 * histogram-specific ones) by default. The attribute list can be explicitly set in this class' Config to customize the
 * individual attributes that this sensor tracks.
 *
 * @param <C> Type of the CallTracker on which this sensor provides info.
 */
public class CallTrackerSensor<C extends CallTracker> extends AbstractSensor
{
  // Configured properties

  public static final String INTERVAL_PROPERTY = "Interval";

  // Configured attributes

  public static final String INTERVAL_END_TIME_ATTRIBUTE = "IntervalEndTime";
  /**
   * Names without "Total" come from the interval stats snapshot and are reported as INTEGER
   * gauges, while the "...Total" names are LONG counters.
   */
  public static final String CALL_COUNT_ATTRIBUTE = "CallCount";
  public static final String CALL_COUNT_TOTAL_ATTRIBUTE = "CallCountTotal";
  public static final String CALL_START_COUNT_ATTRIBUTE = "CallStartCount";
  public static final String CALL_START_COUNT_TOTAL_ATTRIBUTE = "CallStartCountTotal";
  public static final String ERROR_COUNT_ATTRIBUTE = "ErrorCount";
  public static final String ERROR_COUNT_TOTAL_ATTRIBUTE = "ErrorCountTotal";
  public static final String ERROR_RATE_ATTRIBUTE = "ErrorRate";
  public static final String CONCURRENT_MAX_ATTRIBUTE = "ConcurrentMax";
  public static final String OUTSTANDING_START_TIME_AVG_ATTRIBUTE = "OutstandingStartTimeAvg";
  public static final String OUTSTANDING_COUNT_ATTRIBUTE = "OutstandingCount";
  public static final String CALL_TIME_AVG_ATTRIBUTE = "CallTimeAvg";
  public static final String CALL_TIME_STDDEV_ATTRIBUTE = "CallTimeStdDev";
  public static final String CALL_TIME_MIN_ATTRIBUTE = "CallTimeMin";
  public static final String CALL_TIME_MAX_ATTRIBUTE = "CallTimeMax";
  public static final String CALL_TIME_PCT50_ATTRIBUTE = "CallTime50Pct";
  public static final String CALL_TIME_PCT90_ATTRIBUTE = "CallTime90Pct";
  public static final String CALL_TIME_PCT95_ATTRIBUTE = "CallTime95Pct";
  public static final String CALL_TIME_PCT99_ATTRIBUTE = "CallTime99Pct";
  public static final String CONCURRENCY_ATTRIBUTE = "Concurrency";
  /**
   * The "Current..." attributes, Concurrency and the last-second/time-since values read the
   * tracker live rather than from the CallStats snapshot, so they can drift from the interval
   * values in a single getAttributes() call.
   */
  public static final String CURRENT_CALL_COUNT_TOTAL_ATTRIBUTE = "CurrentCallCountTotal";
  public static final String CURRENT_CALL_START_COUNT_TOTAL_ATTRIBUTE = "CurrentCallStartCountTotal";
  public static final String CURRENT_ERROR_COUNT_TOTAL_ATTRIBUTE = "CurrentErrorCountTotal";
  public static final String CALL_STARTS_IN_LAST_SECOND_ATTRIBUTE = "CallStartsInLastSecond";
  public static final String TIME_SINCE_LAST_CALL_START_ATTRIBUTE = "TimeSinceLastCallStart";
  // TODO: Eventually remove use of these.
  @Deprecated public static final String AVERAGE_RESPONSE_TIME_ATTRIBUTE = "AverageResponseTime";
  /**
   * Each deprecated name reports the same value as a newer attribute: AverageResponseTime =
   * CallTimeAvg, ResponseTimeStandardDeviation = CallTimeStdDev, NumberOfCalls =
   * CurrentCallStartCountTotal, NumberOfErrors = CurrentErrorCountTotal, CallsInLastSecond =
   * CallStartsInLastSecond, TimeSinceLastCall = TimeSinceLastCallStart.
   */
  @Deprecated public static final String RESPONSE_TIME_STANDARD_DEVIATION_ATTRIBUTE = "ResponseTimeStandardDeviation";
  @Deprecated public static final String NUMBER_OF_ERRORS_ATTRIBUTE = "NumberOfErrors";
  @Deprecated public static final String NUMBER_OF_CALLS_ATTRIBUTE = "NumberOfCalls";
  @Deprecated public static final String CALLS_IN_LAST_SECOND_ATTRIBUTE = "CallsInLastSecond";
  @Deprecated public static final String TIME_SINCE_LAST_CALL_ATTRIBUTE = "TimeSinceLastCall";

  // Set of all attribute names.  Change getAttributeWithStats() if you change this.
  public static final Set<String> ATTRIBUTE_NAMES = new HashSet<String>(Arrays.asList(new String[] {
      INTERVAL_END_TIME_ATTRIBUTE,
      CALL_COUNT_ATTRIBUTE,
      CALL_COUNT_TOTAL_ATTRIBUTE,
      CALL_START_COUNT_ATTRIBUTE,
      CALL_START_COUNT_TOTAL_ATTRIBUTE,
      ERROR_COUNT_ATTRIBUTE,
      ERROR_COUNT_TOTAL_ATTRIBUTE,
      ERROR_RATE_ATTRIBUTE,
      CONCURRENT_MAX_ATTRIBUTE,
      OUTSTANDING_START_TIME_AVG_ATTRIBUTE,
      OUTSTANDING_COUNT_ATTRIBUTE,
      CALL_TIME_AVG_ATTRIBUTE,
      CALL_TIME_STDDEV_ATTRIBUTE,
      CALL_TIME_MIN_ATTRIBUTE,
      CALL_TIME_MAX_ATTRIBUTE,
      CALL_TIME_PCT50_ATTRIBUTE,
      CALL_TIME_PCT90_ATTRIBUTE,
      CALL_TIME_PCT95_ATTRIBUTE,
      CALL_TIME_PCT99_ATTRIBUTE,
      CONCURRENCY_ATTRIBUTE,
      CURRENT_CALL_COUNT_TOTAL_ATTRIBUTE,
      CURRENT_CALL_START_COUNT_TOTAL_ATTRIBUTE,
      CURRENT_ERROR_COUNT_TOTAL_ATTRIBUTE,
      CALL_STARTS_IN_LAST_SECOND_ATTRIBUTE,
      TIME_SINCE_LAST_CALL_START_ATTRIBUTE,
      // Deprecated.
      AVERAGE_RESPONSE_TIME_ATTRIBUTE,
      RESPONSE_TIME_STANDARD_DEVIATION_ATTRIBUTE,
      NUMBER_OF_ERRORS_ATTRIBUTE,
      NUMBER_OF_CALLS_ATTRIBUTE,
      CALLS_IN_LAST_SECOND_ATTRIBUTE,
      TIME_SINCE_LAST_CALL_ATTRIBUTE
  }));

  /**
   * Protected so the histogram subclass can cast it to HistogramCallTracker when reading bucket
   * counts.
   */
  protected final C _callTracker;
  /**
   * Either the supported-name set of the runtime class or the caller's set, held by reference
   * without copying, so later changes to that set change what this sensor reports.
   */
  private final Set<String> _attributeNames;

  /**
   * Configuration class that contains data needed for initializing this sensor, including specification of which
   * attributes to include in this sensor, via the attributeNames property. If this property is either
   * missing or empty, the sensor will return all supported attributes.  Histogram-specific attributes are not included
   * in the default set; HistogramCallTrackerSensor handles them.
   * The call tracker itself is set directly rather than specifying a bean name.
   *
   * @param <C> Type of the CallTracker on which this sensor provides info.
   */
  public static class Config<C extends CallTracker> extends AbstractSensor.Config
  {
    /** See {@link #getCallTracker()}. */
    private C _callTracker;

    /** See {@link #getAttributeNames()}. */
    private Set<String> _attributeNames;

    /**
     * Used to determine which attributes are included in this sensor.  If it is either missing or empty, then the
     * sensor will include ALL attributes.  Set to null by default.
     *
     * @return Set of names of attributes to include in this sensor.
     */
    public Set<String> getAttributeNames()
    {
      // Returned as stored; null unless setAttributeNames was called.
      return _attributeNames;
    }

    /**
     * Used to set the name list.
     *
     * @param attributeNames Set of names of attributes to include in this sensor
     */
    public void setAttributeNames(Set<String> attributeNames)
    {
      _attributeNames = attributeNames;
    }

    /**
     * Call tracker on which this sensor provides info.  There is no default.
     * Wired by direct reference (not by bean name).
     *
     * @return Call tracker on which this sensor provides info.
     */
    public C getCallTracker()
    {
      return ConfigHelper.getRequired(_callTracker);
    }

    /**
     * Used to set the call tracker.
     *
     * @param callTracker call tracker on which this sensor provides info.
     */
    public void setCallTracker(C callTracker)
    {
      _callTracker = callTracker;
    }
  }

  /**
   * Create instance using the supplied configuration.
   */
  public CallTrackerSensor(Config<C> config)
  {
    // Null or empty attribute names from the config select the full supported set in the main
    // constructor.
    this(config.getSensorName(), config.getSensorType(), config.getActivityThreshold(),
         config.getTags(), config.getAttributeTags(), config.getCallTracker(), config.getAttributeNames());
  }

  public CallTrackerSensor(String name, String type, Set<String> tags, Map<String, Set<String>> attributeTags,
                           C callTracker)
  {
    // Defaults the activity threshold and reports all supported attributes.
    this(name, type, DEFAULT_ACTIVITY_THRESHOLD, tags, attributeTags, callTracker);
  }

  public CallTrackerSensor(String name, String type, int activityThreshold, Set<String> tags,
                           Map<String, Set<String>> attributeTags, C callTracker)
  {
    // Null attribute names select every supported attribute.
    this(name, type, activityThreshold, tags, attributeTags, callTracker, null);
  }

  public CallTrackerSensor(String name, String type, int activityThreshold, Set<String> tags,
                           Map<String, Set<String>> attributeTags, C callTracker, Set<String> attributeNames)
  {
    // getSupportedAttributeNames() below is overridable and runs during this constructor, before
    // subclass fields are set, so overrides must only return static data.
    super(name, type, activityThreshold, tags, attributeTags);
    _callTracker = callTracker;

    // Null and empty both mean "all supported", so a sensor can never be configured to report no
    // attributes.
    if(Utils.isEmptyCollection(attributeNames))
    {
      _attributeNames = getSupportedAttributeNames();
    }
    else
    {
      // The type is only required with a custom list; the default list accepts a null or empty
      // type.
      if(Utils.isEmptyString(type))
      {
        throw new IllegalArgumentException("Sensor type is required when a custom attribute list is used.");
      }

      // Validation runs before assignment, so an unknown name fails construction instead of later
      // producing null attributes.
      checkAttributeNames(attributeNames);
      _attributeNames = attributeNames;
    }

    // Only the interval, which is fixed for this sensor, is set as a property.
    setProperty(INTERVAL_PROPERTY, Timespan.milliseconds(callTracker.getInterval()).getCanonicalString());
  }

  /**
   * Throws if any name is outside the supported set. Example: {"CallCount", "Foo"} fails and lists
   * only "Foo". The input set is copied, so it is not modified.
   */
  private void checkAttributeNames(Set<String> attributeNames) throws IllegalArgumentException
  {
    Set<String> unsupportedNames = new HashSet<String>(attributeNames);
    unsupportedNames.removeAll(getSupportedAttributeNames());
    if(!unsupportedNames.isEmpty())
    {
      throw new IllegalArgumentException("Attribute names " + Utils.joinAsString(unsupportedNames, ", ")
                                         + " do not belong to the allowable set: "
                                         + Utils.joinAsString(getSupportedAttributeNames(), ", "));
    }
  }

  /**
   * The histogram sensors override this to add bucket names, which widens both the default list
   * and validation.
   */
  protected Set<String> getSupportedAttributeNames()
  {
    return ATTRIBUTE_NAMES;
  }

  /**
   * {@inheritDoc}
   *
   * Returns the name of the concrete class for this sensor.
   */
  @Override
  public String getSensorClassname()
  {
    // Uses the runtime class, so subclasses report their own name without overriding.
    return getClass().getName();
  }

  /**
   * Report a single attribute.
   *
   * @param name Name of the attribute we want.
   * @return The attribute that was requested, or null if it is not supported.
   */
  @Override
  public SensorAttribute getAttribute(String name)
  {
    // Names that are supported but not configured still return null. Each call takes a fresh stats
    // snapshot, so separate calls may see different intervals.
    return _attributeNames.contains(name) ? getAttributeWithStats(getStats(), name) : null;
  }

  /**
   * Get a single attribute using the given (possibly cached) call statistics.
   *
   * @param stats Call stats provided already.
   * @param name Name of the attribute we want.
   * @return The attribute that was requested, or null if it is not supported.
   */
  protected SensorAttribute getAttributeWithStats(CallTracker.CallStats stats, String name)
  {
    // A plain sensor uses the same string as the attribute name and the tracker name; composite
    // sensors pass different ones.
    return getAttributeWithStats(this, _callTracker, stats, name, name);
  }

  /**
   * Useful function for building sensor attributes given a call tracker and stats.  It is a static method so
   * that it may also be used in the composite sensors.
   *
   * @param sensor The sensor that will hold this attribute.
   * @param callTracker The CallTracker on which to base this attribute.
   * @param stats The stats previously obtained from the call tracker.
   * @param sensorName The name to use for this attribute within it's sensor.
   * @param attributeName The name of the attribute from the call tracker to use in this sensor attribute.
   * @param <S> The type of the AbstractSensor
   * @return The new SensorAttribute.
   */
  public static <S extends AbstractSensor> SensorAttribute getAttributeWithStats(S sensor, CallTracker callTracker,
      CallTracker.CallStats stats, String sensorName, String attributeName)
  {
    // attributeName selects the value and the tag lookup; sensorName is only the name given to the
    // returned attribute. A null attributeName throws NullPointerException here.
    if(attributeName.equals(INTERVAL_END_TIME_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getIntervalEndTime(),
          AttributeDataType.DATETIME, AttributeMetricType.TIMESTAMP, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_COUNT_ATTRIBUTE))
    {
      // Per-interval values are gauges because they restart each interval, while the totals below
      // are counters.
      return new SensorAttribute(sensor, sensorName, stats.getCallCount(), AttributeDataType.INTEGER,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_COUNT_TOTAL_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallCountTotal(),
                                 AttributeDataType.LONG, AttributeMetricType.COUNTER,
                                 sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_START_COUNT_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallStartCount(), AttributeDataType.INTEGER,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_START_COUNT_TOTAL_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallStartCountTotal(), AttributeDataType.LONG,
                                 AttributeMetricType.COUNTER, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(ERROR_COUNT_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getErrorCount(), AttributeDataType.INTEGER,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }

    else if(attributeName.equals(ERROR_COUNT_TOTAL_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getErrorCountTotal(), AttributeDataType.LONG,
                                 AttributeMetricType.COUNTER, sensor.getAttributeTags(attributeName));
    }

    else if(attributeName.equals(ERROR_RATE_ATTRIBUTE))
    {
      // A ratio derived from the interval counts, so it is reported as a computed gauge of type
      // DOUBLE.
      return new SensorAttribute(sensor, sensorName, stats.getErrorRate(), AttributeDataType.DOUBLE,
                                 AttributeMetricType.COMPUTE_GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CONCURRENT_MAX_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getConcurrentMax(), AttributeDataType.INTEGER,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(OUTSTANDING_START_TIME_AVG_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getOutstandingStartTimeAvg(), AttributeDataType.DURATION,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(OUTSTANDING_COUNT_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getOutstandingCount(), AttributeDataType.INTEGER,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_TIME_AVG_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().getAverage(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_TIME_STDDEV_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().getStandardDeviation(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_TIME_MIN_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().getMinimum(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_TIME_MAX_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().getMaximum(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_TIME_PCT50_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().get50Pct(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_TIME_PCT90_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().get90Pct(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_TIME_PCT95_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().get95Pct(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_TIME_PCT99_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().get99Pct(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CONCURRENCY_ATTRIBUTE))
    {
      // Read from the tracker, not from stats, so this value is outside the snapshot that
      // getAttributes() keeps consistent.
      return new SensorAttribute(sensor, sensorName, callTracker.getCurrentConcurrency(), AttributeDataType.INTEGER,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CURRENT_CALL_COUNT_TOTAL_ATTRIBUTE))
    {
      // Although this is a running total, it is reported as a GAUGE, unlike CallCountTotal, which
      // is a COUNTER.
      return new SensorAttribute(sensor, sensorName, callTracker.getCurrentCallCountTotal(), AttributeDataType.LONG,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CURRENT_CALL_START_COUNT_TOTAL_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, callTracker.getCurrentCallStartCountTotal(),
          AttributeDataType.LONG, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CURRENT_ERROR_COUNT_TOTAL_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, callTracker.getCurrentErrorCountTotal(), AttributeDataType.LONG,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALL_STARTS_IN_LAST_SECOND_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, callTracker.getCallStartsInLastSecond(), AttributeDataType.INTEGER,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(TIME_SINCE_LAST_CALL_START_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, callTracker.getTimeSinceLastCallStart(),
                                 AttributeDataType.DURATION, AttributeMetricType.GAUGE,
                                 sensor.getAttributeTags(attributeName));
    }
    // TODO: Eventually remove use of these.
    else if(attributeName.equals(AVERAGE_RESPONSE_TIME_ATTRIBUTE))
    {
      // Deprecated alias with the same value, type and metric type as CallTimeAvg.
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().getAverage(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(RESPONSE_TIME_STANDARD_DEVIATION_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, stats.getCallTimeStats().getStandardDeviation(),
          AttributeDataType.DURATION, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(NUMBER_OF_CALLS_ATTRIBUTE))
    {
      // Maps to call starts, not completed calls.
      return new SensorAttribute(sensor, sensorName, callTracker.getCurrentCallStartCountTotal(),
          AttributeDataType.LONG, AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(NUMBER_OF_ERRORS_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, callTracker.getCurrentErrorCountTotal(), AttributeDataType.LONG,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(CALLS_IN_LAST_SECOND_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, callTracker.getCallStartsInLastSecond(), AttributeDataType.INTEGER,
                                 AttributeMetricType.GAUGE, sensor.getAttributeTags(attributeName));
    }
    else if(attributeName.equals(TIME_SINCE_LAST_CALL_ATTRIBUTE))
    {
      return new SensorAttribute(sensor, sensorName, callTracker.getTimeSinceLastCallStart(),
                                 AttributeDataType.DURATION, AttributeMetricType.GAUGE,
                                 sensor.getAttributeTags(attributeName));
    }
    else
    {
      // Unknown names give null. ATTRIBUTE_NAMES must stay in step with this chain, or a
      // configured name yields a null entry.
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SensorAttribute[] getAttributes()
  {
    // Grab call stats once so that properties of the aggregate are consistent
    CallTracker.CallStats stats = getStats();
    // One slot per configured name. Order follows the set's iteration order, which for a HashSet
    // is not fixed.
    SensorAttribute[] results = new SensorAttribute[_attributeNames.size()];
    int idx = 0;
    for(String attr : _attributeNames)
    {
      // Any name this chain does not handle leaves a null in the array.
      results[idx++] = getAttributeWithStats(stats, attr);
    }
    return results;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
    // Resets the shared tracker itself, so every other user of the same tracker sees the reset.
    _callTracker.reset();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastResetTime()
  {
    return _callTracker.getLastResetTime();
  }

  /**
   * Active if the activity threshold is met (or crossed) by either the total current calls or total call starts
   * occurring inside the call tracker that implements this sensor.
   *
   * @return True if the call tracker has met or crossed this sensor's activity threshold.
   */
  @Override
  public boolean isSensorActive()
  {
    // Either total reaching the threshold is enough. Example: with threshold 5, 3 starts and 5
    // completed calls makes the sensor active.
    return _callTracker.getCurrentCallStartCountTotal() >= getActivityThreshold() ||
           _callTracker.getCurrentCallCountTotal() >= getActivityThreshold();
  }

  /**
   * Gets stats from underlying call tracker.
   *
   * @return call stats.
   */
  private CallTracker.CallStats getStats()
  {
    // Each call builds a new stats object; callers that need consistent values must reuse one.
    return _callTracker.getCallStats();
  }
}
