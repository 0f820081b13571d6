package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.util.CallTracker;
import com.linkedin.util.HistogramCallTracker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xeril.util.clock.Timespan;

/**
 * Adds histogram bucket counts to the CallTrackerSensor attributes, and includes them in the
 * default attribute list.
 */
public class HistogramCallTrackerSensor<H extends HistogramCallTracker> extends CallTrackerSensor<H>
{
  /**
   * These strings are passed unchanged to getCallsForBucket as keys. They are checked before the
   * base attributes, so a name also in ATTRIBUTE_NAMES would be reported as a bucket.
   */
  public static final Set<String> BUCKET_ATTRIBUTE_NAMES = new HashSet<String>(Arrays.asList(new String[] {
      "ERROR",
      "EXCEPTION",
      "EXPIRY",
      "0-100",
      "100-500",
      "500-1000",
      "1000-5000",
      "5000+"
  }));

  // All call tracker attribute names plus the histogram bucket attribute names.
  public static final Set<String> ALLOWED_ATTRIBUTE_NAMES = new HashSet<String>(CallTrackerSensor.ATTRIBUTE_NAMES);
  static {
    // BUCKET_ATTRIBUTE_NAMES is declared above this block, so it is already filled here; moving it
    // below would make this line throw NullPointerException during class initialization.
    ALLOWED_ATTRIBUTE_NAMES.addAll(BUCKET_ATTRIBUTE_NAMES);
  }

  /**
   * Adds no properties; it exists so the config type matches the histogram tracker type.
   */
  public static class Config<H extends HistogramCallTracker> extends CallTrackerSensor.Config<H> {}

  public HistogramCallTrackerSensor(Config<H> config)
  {
    this(config.getSensorName(), config.getSensorType(), config.getActivityThreshold(),
         config.getTags(), config.getAttributeTags(), config.getCallTracker(), config.getAttributeNames());
  }

  public HistogramCallTrackerSensor(String name, String type, int activityThreshold, Set<String> tags,
                                    Map<String, Set<String>> attributeTags, H callTracker, Set<String> attributeNames)
  {
    // The super constructor validates names through the override below, so bucket names pass in a
    // custom list.
    super(name, type, activityThreshold, tags, attributeTags, callTracker, attributeNames);

    // Only the interval, which is fixed for this sensor, is set as a property.
    setProperty(INTERVAL_PROPERTY, Timespan.milliseconds(callTracker.getInterval()).getCanonicalString());
  }

  /**
   * Also called from the super constructor, so it must not depend on instance fields.
   */
  @Override
  protected Set<String> getSupportedAttributeNames()
  {
    return ALLOWED_ATTRIBUTE_NAMES;
  }

  /**
   * Overrides super-class for support of bucket attributes.
   *
   * @param stats Call stats provided already.
   * @param name Name of the attribute we want.
   * @return The attribute that was requested, or null if it is not supported.
   *
   * @see CallTrackerSensor#getAttributeWithStats(com.linkedin.util.CallTracker.CallStats, String)
   */
  @Override
  protected SensorAttribute getAttributeWithStats(CallTracker.CallStats stats, String name)
  {
    // The cast always succeeds because _callTracker has type H. Bucket names are handled here
    // because the base chain would return null for them.
    return BUCKET_ATTRIBUTE_NAMES.contains(name) ?
           new SensorAttribute(this, name, ((HistogramCallTracker)_callTracker).getCallsForBucket(name),
                               AttributeDataType.LONG, AttributeMetricType.COUNTER, getAttributeTags(name)) :
           super.getAttributeWithStats(stats, name);
  }
}
