package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.Sensor;
import com.linkedin.healthcheck.pub.SensorAttribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xeril.util.config.ConfigHelper;

/**
 * A {@link Sensor} is an object that manages and maintains one or more {@link
 * SensorAttribute}s. Those attributes can have a variety of properties, and may be reset. Typically
 * a sensor is designed to contain counters and other statistics of interest about a given aspect of
 * an application's behavior.
 *
 * A sub class of {@link AbstractSensor} can be annotated with the annotations defined in the
 * package {@link com.linkedin.healthcheck.pub.annotation} to make attributes.
 *
 */
public abstract class AbstractSensor implements Sensor
{
  /**
   * Used by the constructors and by Config when no threshold is given.
   */
  protected static final int DEFAULT_ACTIVITY_THRESHOLD = 5;

  private final String _name;
  private final String _sensorType;
  private final int _activityThreshold;
  private final Map<String, String> _properties = new HashMap<String, String>();
  /**
   * Read-only view over _properties, so values added later through setProperty show up here too.
   */
  private final Map<String, String> _publicProperties = Collections.unmodifiableMap(_properties);
  private final Set<String> _tags;
  private final Map<String, Set<String>> _attributeTags;

  /**
   * The Config getters have already split comma-separated tag entries before the values reach this
   * constructor.
   */
  public AbstractSensor(Config config)
  {
    this(config.getSensorName(), config.getSensorType(), config.getActivityThreshold(), config.getTags(), config.getAttributeTags());
  }

  public AbstractSensor(String name, String sensorType)
  {
    this(name, sensorType, DEFAULT_ACTIVITY_THRESHOLD, Collections.<String>emptySet(), Collections.<String, Set<String>>emptyMap());
  }

  /**
   *
   * @param name The name of the sensor
   * @param sensorType The sensor type
   * @param activityThreshold The activity threshold of the sensor
   */
  public AbstractSensor(String name, String sensorType, int activityThreshold)
  {
    this(name, sensorType, activityThreshold, Collections.<String>emptySet(), Collections.<String, Set<String>>emptyMap());
  }

  public AbstractSensor(String name, String sensorType, Set<String> tags, Map<String, Set<String>> attributeTags)
  {
    this(name, sensorType, DEFAULT_ACTIVITY_THRESHOLD, tags, attributeTags);
  }

  /**
   *
   * @param name The name of the sensor
   * @param sensorType The sensor type
   * @param activityThreshold The activity threshold of the sensor
   */
  public AbstractSensor(String name, String sensorType, int activityThreshold, Set<String> tags, Map<String, Set<String>> attributeTags)
  {
    _name = name;
    _sensorType = sensorType;
    _activityThreshold = activityThreshold;
    // Wraps without copying, so later changes the caller makes to the set remain visible. A null
    // set throws NullPointerException.
    _tags = Collections.unmodifiableSet(tags);

    _attributeTags = createUnmodifiableTagsMap(attributeTags);
  }

  /**
   * Only the outer map is copied. Each value set is wrapped as a view, so changes made through the
   * caller's sets still show here.
   */
  private static Map<String, Set<String>> createUnmodifiableTagsMap(Map<String, Set<String>> attributeTags)
  {
    Map<String, Set<String>> unmodifiableAttributeTags = new HashMap<String, Set<String>>(attributeTags.size());
    for (Map.Entry<String, Set<String>> entry : attributeTags.entrySet())
    {
      unmodifiableAttributeTags.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue()));
    }
    return Collections.unmodifiableMap(unmodifiableAttributeTags);
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public String getSensorType()
  {
    return _sensorType;
  }

  public int getActivityThreshold()
  {
    return _activityThreshold;
  }

  @Override
  public String getSensorClassname()
  {
    return getClass().getName();
  }

  @Override
  public abstract SensorAttribute getAttribute(String name);

  @Override
  public abstract SensorAttribute[] getAttributes();

  @Override
  public Map<String, String> getProperties()
  {
    return _publicProperties;
  }

  /**
   * Set a "property" key / value pair. Properties are string-only descriptive data.
   *
   * @param name the name of the property.
   * @param value its (constant) value.
   *
   */
  public void setProperty(String name, String value)
  {
    _properties.put(name, value);
  }

  /**
   * Returns the set of tags associated with this sensor.
   *
   */
  @Override
  public Set<String> getTags()
  {
    return _tags;
  }

  /**
   * Returns null for an attribute that has no tag entry.
   */
  protected Set<String> getAttributeTags(String name)
  {
    return _attributeTags.get(name);
  }

  @Override
  public boolean isSensorActive()
  {
    // Always active by default; subclasses override this to report inactivity.
    return true;
  }

  public static abstract class Config
  {
    private String _sensorName;
    private String _sensorType;
    /**
     * Unset tags and attribute tags default to empty collections, and the threshold defaults to
     * DEFAULT_ACTIVITY_THRESHOLD.
     */
    private Integer _activityThreshold = DEFAULT_ACTIVITY_THRESHOLD;
    private Set<String> _tags = Collections.emptySet();
    private Map<String, Set<String>> _attributeTags = Collections.emptyMap();

    public String getSensorName()
    {
      return ConfigHelper.getRequired(_sensorName);
    }

    public void setSensorName(String sensorName)
    {
      _sensorName = sensorName;
    }

    public String getSensorType()
    {
      return ConfigHelper.getRequired(_sensorType);
    }

    public void setSensorType(String sensorType)
    {
      _sensorType = sensorType;
    }

    public Integer getActivityThreshold()
    {
      return ConfigHelper.getRequired(_activityThreshold);
    }

    public void setActivityThreshold(Integer activityThreshold)
    {
      _activityThreshold = activityThreshold;
    }

    public Set<String> getTags()
    {
      return splitTags(ConfigHelper.getRequired(_tags));
    }

    /**
     * Only a one-element set is split, giving a new mutable set. A set with zero or several
     * entries is returned as is, even when its entries contain commas: {"a,b", "c"} stays two
     * tags.
     */
    private Set<String> splitTags(Set<String> tags)
    {
      if (tags.size() == 1)
      {
        String[] splitTags = tags.iterator().next().split("\\s*,\\s*");
        Set<String> tagSet = new HashSet<String>(splitTags.length);
        // A single entry may hold a comma-separated list of tags; empty parts are dropped.
        for (String tag : splitTags)
        {
          if (tag.length() > 0)
          {
            tagSet.add(tag);
          }
        }
        return tagSet;
      }
      else
      {
        return tags;
      }
    }

    public void setTags(Set<String> tags)
    {
      _tags = tags;
    }

    public Map<String, Set<String>> getAttributeTags()
    {
      // Each attribute's tag set is split the same way as the sensor tags. A null map is passed to
      // getRequired.
      if (_attributeTags != null)
      {
        Map<String, Set<String>> splitTags = new HashMap<String, Set<String>>(_attributeTags.size());
        for (Map.Entry<String, Set<String>> entry : _attributeTags.entrySet())
        {
          splitTags.put(entry.getKey(), splitTags(entry.getValue()));
        }

        return splitTags;
      }
      else
      {
        return ConfigHelper.getRequired(_attributeTags);
      }
    }

    public void setAttributeTags(Map<String, Set<String>> attributeTags)
    {
      _attributeTags = attributeTags;
    }
  }
}
