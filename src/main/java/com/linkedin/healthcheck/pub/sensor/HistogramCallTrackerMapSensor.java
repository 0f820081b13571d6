package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.util.CallTracker;
import com.linkedin.util.CallTrackerMap;
import com.linkedin.util.HistogramCallTracker;

import java.util.Map;
import java.util.Set;

import org.xeril.util.config.ConfigHelper;

/**
 * A CallTrackerMapSensor over a map of HistogramCallTrackers that additionally reports the histogram bucket
 * attributes.
 *
 * @param <H> The histogram call tracker type that will be called
 *
 * @see HistogramCallTracker
 */
public class HistogramCallTrackerMapSensor<H extends HistogramCallTracker> extends CallTrackerMapSensor<H>
{
  /**
   * Configuration holds a reference to the map of histogram call trackers that is being wrapped.  It is referenced
   * directly instead of by bean name.  A single call tracker cannot be set.
   *
   * @param <H> The histogram call tracker type that will be called
   */
  public static class Config<H extends HistogramCallTracker> extends HistogramCallTrackerSensor.Config<H>
  {
    /**
     * Wired by direct reference; the required check runs when the getter is called.
     */
    private CallTrackerMap<H> _callTrackerMap;

    public CallTrackerMap<H> getCallTrackerMap()
    {
      return ConfigHelper.getRequired(_callTrackerMap);
    }

    public void setCallTrackerMap(CallTrackerMap<H> callTrackerMap)
    {
      _callTrackerMap = callTrackerMap;
    }

    /**
     * Blocks the inherited single-tracker property, because this sensor reads a map of trackers
     * instead.
     */
    @Override
    public void setCallTracker(H callTracker)
    {
      throw new UnsupportedOperationException("A single call tracker is not relevant to CallTrackerMapSensor.");
    }
  }

  public HistogramCallTrackerMapSensor(Config<H> config)
  {
    // Reads the tracker map in place of getCallTracker(), which is never consulted here.
    this(config.getSensorName(), config.getSensorType(), config.getActivityThreshold(),
         config.getTags(), config.getAttributeTags(), config.getCallTrackerMap(), config.getAttributeNames());
  }

  public HistogramCallTrackerMapSensor(String name, String type, int activityThreshold, Set<String> tags,
                                       Map<String, Set<String>> attributeTags, CallTrackerMap<H> callTrackerMap,
                                       Set<String> attributeNames)
  {
    super(name, type, activityThreshold, tags, attributeTags, callTrackerMap, attributeNames);
  }

  @Override
  protected Set<String> getSupportedAttributeNames()
  {
    // Validation and the default list include the histogram bucket names, so buckets are reported
    // by default.
    return HistogramCallTrackerSensor.ALLOWED_ATTRIBUTE_NAMES;
  }

  /**
   * Overrides supers method so that bucket attributes can be included.
   */
  @Override
  protected SensorAttribute getAttributeWithStats(H callTracker, CallTracker.CallStats stats,
                                                  Attribute compositeAttribute)
  {
    // The bucket check uses the tracker-side attribute name, which is also the bucket key and the
    // tag key; only the reported name comes from getSensorAttributeName(). Bucket values are LONG
    // counters.
    return HistogramCallTrackerSensor.BUCKET_ATTRIBUTE_NAMES.contains(compositeAttribute.getAttributeName()) ?
      new SensorAttribute(this,
                          compositeAttribute.getSensorAttributeName(),
                          callTracker.getCallsForBucket(compositeAttribute.getAttributeName()),
                          AttributeDataType.LONG,
                          AttributeMetricType.COUNTER,
                          getAttributeTags(compositeAttribute.getAttributeName()))
      :
      super.getAttributeWithStats(callTracker, stats, compositeAttribute);
  }
}
