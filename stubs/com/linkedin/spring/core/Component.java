package com.linkedin.spring.core;

import java.util.Map;

/**
 * Stand-in for the outside com.linkedin.spring.core.Component, which could not be had: the
 * container's component, a name with its metadata.
 */
public class Component
{
  private final String _componentName;
  private final Map<String, Object> _componentMetadata;

  public Component(String componentName, Map<String, Object> componentMetadata)
  {
    _componentName = componentName;
    _componentMetadata = componentMetadata;
  }

  public String getComponentName()
  {
    return _componentName;
  }

  public Map<String, Object> getComponentMetadata()
  {
    return _componentMetadata;
  }
}
