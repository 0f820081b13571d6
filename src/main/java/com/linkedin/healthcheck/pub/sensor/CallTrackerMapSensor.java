/*
 * Exposes every call tracker in a CallTrackerMap as one sensor, publishing a chosen set of
 * call-tracker attributes for each map key under names of the form key-attribute. The nested
 * Attribute class converts between that combined name and its key and attribute parts. Each lookup
 * fetches a tracker's CallStats and hands them, with both names, to
 * CallTrackerSensor.getAttributeWithStats. Reset goes to every tracker, while activity and last
 * reset time are judged from the map's contents.
 */
package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.util.CallTracker;
import com.linkedin.util.CallTrackerMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xeril.util.Utils;
import org.xeril.util.clock.Timespan;
import org.xeril.util.config.ConfigHelper;

/**
 * Presents a subset of the attributes of the wrapped CallTrackers as SensorAttributes.
 * <p>
 * The mapping between names in the map and the interface of this sensor is as follows:
 * <ul>
 * <li>Map key -> prefix of SensorAttribute name</li>
 * <li>{@code A-B} -> the {@code B} attribute of the call tracker under the map key {@code A}</li>
 * </ul>
 *
 * @see {@link CallTrackerSensor} for a list of supported attributes.
 */
public class CallTrackerMapSensor<C extends CallTracker> extends AbstractSensor
{
  /**
   * Held by reference and read on each call; the sensor keeps no copy of its entries.
   */
  private final CallTrackerMap<C> _callTrackerMap;
  /**
   * Attribute names published for each tracker, either the full supported set or a validated
   * subset of it.
   */
  private final Set<String> _attributeNames;

  public CallTrackerMapSensor(Config<C> config)
  {
    this(config.getSensorName(), config.getSensorType(), config.getActivityThreshold(), config.getTags(),
      config.getAttributeTags(), config.getCallTrackerMap(), config.getAttributeNames());
  }

  public CallTrackerMapSensor(String sensorName,
                              String sensorType,
                              int activityThreshold,
                              Set<String> tags, Map<String, Set<String>> attributeTags,
                              CallTrackerMap<C> callTrackerMap,
                              Set<String> attributeNames)
  {
    super(sensorName, sensorType, activityThreshold, tags, attributeTags);
    _callTrackerMap = callTrackerMap;

    // With no custom list, every supported attribute is published; a custom list also requires a
    // non-empty sensor type, and each of its names must be supported.
    if (Utils.isEmptyCollection(attributeNames))
    {
      _attributeNames = getSupportedAttributeNames();
    }
    else
    {
      if (Utils.isEmptyString(sensorType))
      {
        throw new IllegalArgumentException("Sensor type is required when a custom attribute list is used.");
      }
      checkAttributeNames(attributeNames);
      _attributeNames = attributeNames;
    }

    // Recorded once at construction from the map's interval in milliseconds, as a canonical
    // timespan string.
    setProperty("Interval", Timespan.milliseconds(callTrackerMap.getInterval()).getCanonicalString());
  }

  private void checkAttributeNames(Set<String> attributeNames)
    throws IllegalArgumentException
  {
    // Works on a copy so the caller's set is left intact, and lists all unsupported names in a
    // single exception.
    Set<String> unsupportedNames = new HashSet<String>(attributeNames);
    unsupportedNames.removeAll(getSupportedAttributeNames());
    if (! unsupportedNames.isEmpty())
    {
      throw new IllegalArgumentException("Attribute names " + Utils.joinAsString(unsupportedNames, ", ") +
        " do not belong to the allowable set: " + Utils.joinAsString(getSupportedAttributeNames(), ", "));
    }
  }

  /**
   * Provides both the default attribute list and the set that custom lists are checked against, so
   * overriding it changes both.
   */
  protected Set<String> getSupportedAttributeNames()
  {
    return CallTrackerSensor.ATTRIBUTE_NAMES;
  }

  @Override
  public SensorAttribute getAttribute(String name)
  {
    // A name that does not split into exactly two parts around "-" yields null rather than an
    // exception: "db-p99-x" gives three parts, and "db-" gives one because Pattern.split drops
    // trailing empty strings. An unknown map key also yields null.
    Attribute compositeName;
    try
    {
      compositeName = new Attribute(name);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
    C callTracker = _callTrackerMap.get(compositeName.getMapKey());
    return (callTracker == null) ? null : getAttributeWithStats(callTracker, callTracker.getCallStats(), compositeName);
  }

  @Override
  public SensorAttribute[] getAttributes()
  {
    // One slot per tracker and attribute, e.g. 3 keys and 4 names give 12 entries. Stats are
    // fetched once per tracker, so all of that tracker's attributes come from the same CallStats.
    SensorAttribute[] attributes = new SensorAttribute[_callTrackerMap.size() * _attributeNames.size()];
    int idx = 0;
    for (Map.Entry<String, C> entry : _callTrackerMap.entrySet())
    {
      CallTracker.CallStats stats = entry.getValue().getCallStats();
      for (String attr : _attributeNames)
      {
        attributes[idx++] = getAttributeWithStats(entry.getValue(), stats, new Attribute(entry.getKey(), attr));
      }
    }
    return attributes;
  }

  /**
   * Protected hook for subclasses, called by both lookup paths with the same stats and composite
   * name.
   */
  protected SensorAttribute getAttributeWithStats(C callTracker, CallTracker.CallStats stats,
                                                  Attribute compositeName)
  {
    return CallTrackerSensor.getAttributeWithStats(this, callTracker, stats,
      compositeName.getSensorAttributeName(), compositeName.getAttributeName());
  }

  @Override
  public void reset()
  {
    for (Map.Entry<String, C> entry : _callTrackerMap.entrySet())
    {
      entry.getValue().reset();
    }
  }

  @Override
  public long getLastResetTime()
  {
    // An empty map reports 0; otherwise only the first tracker in iteration order is consulted.
    if (Utils.isEmptyMap(_callTrackerMap))
    {
      return 0;
    }
    else
    {
      return _callTrackerMap.values().iterator().next().getLastResetTime();
    }
  }

  @Override
  public boolean isSensorActive()
  {
    // Overrides the base class, which reports active unconditionally; here an empty map means
    // inactive.
    return !_callTrackerMap.isEmpty();
  }

  /**
   * Composite attribute name made of a map key and a call-tracker attribute name.
   */
  protected static class Attribute
  {
    public static final String SEPARATOR = "-";
    /**
     * Compiled as a literal so the separator is matched as plain text, not as a regular
     * expression.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile(SEPARATOR, Pattern.LITERAL);

    private final String _mapKey;
    private final String _attributeName;
    private final String _sensorAttributeName;

    Attribute(String mapKey, String attributeName)
    {
      _mapKey = mapKey;
      _attributeName = attributeName;
      // Combined name for output, e.g. key "db" and attribute "count" give "db-count".
      _sensorAttributeName = mapKey + SEPARATOR + attributeName;
    }

    Attribute(String sensorAttributeName)
      throws IllegalArgumentException
    {
      String[] parts = SEPARATOR_PATTERN.split(sensorAttributeName);
      // Requires exactly one separator, so a map key containing "-" cannot be parsed back from its
      // combined name.
      if (parts.length != 2)
      {
        throw new IllegalArgumentException("Sensor attribute name " + sensorAttributeName +
          "does not match pattern <mapKey>" + SEPARATOR + "<attributeName>");
      }
      _sensorAttributeName = sensorAttributeName;
      _mapKey = parts[0];
      _attributeName = parts[1];
    }

    /**
     * @return The key of the call-tracker thus named.
     */
    public String getMapKey() { return _mapKey;}
    /** @return The attribute name of the wrapped call-tracker */
    public String getAttributeName() { return _attributeName;}

    /**
     * Returns the externally visible name of the {@code SensorAttribute} representation of
     * the call-tracker thus named.
     *
     * @return The name.
     */
    public String getSensorAttributeName() { return _sensorAttributeName;}
  }

  public static class Config<C extends CallTracker>
    extends CallTrackerSensor.Config<C>
  {
    /**
     * A single map replaces the single call tracker accepted by the inherited configuration.
     */
    private CallTrackerMap<C> _callTrackerMap;

    public CallTrackerMap<C> getCallTrackerMap()
    {
      return ConfigHelper.getRequired(_callTrackerMap);
    }

    public void setCallTrackerMap(CallTrackerMap<C> callTrackerMap)
    {
      _callTrackerMap = callTrackerMap;
    }

    @Override
    public void setCallTracker(C callTracker)
    {
      // Rejected because this sensor reads only the map, never a lone tracker.
      throw new UnsupportedOperationException("A single call tracker is not relevant to CallTrackerMapSensor.");
    }
  }
}
