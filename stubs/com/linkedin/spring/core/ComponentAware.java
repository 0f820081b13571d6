package com.linkedin.spring.core;

/**
 * Stand-in for the outside com.linkedin.spring.core.ComponentAware, which could not be had: a
 * bean that the container hands its component.
 */
public interface ComponentAware
{
  void setComponent(Component component);
}
