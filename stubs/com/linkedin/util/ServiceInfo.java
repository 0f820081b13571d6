package com.linkedin.util;

/**
 * Stand-in for the outside com.linkedin.util.ServiceInfo, which could not be had: only the return
 * type of SensorRegistry.getServiceInfo(); no member of it is called.
 */
public class ServiceInfo
{
}
