package org.xeril.log;

import org.apache.log4j.Logger;

/**
 * Stand-in for the outside org.xeril.log.Log, which could not be had: a named log that hands on
 * to the log4j Logger of the same name.
 */
public class Log
{
  private final Logger _logger;

  private Log(Logger logger)
  {
    _logger = logger;
  }

  public static Log getLog(String name)
  {
    return new Log(Logger.getLogger(name));
  }

  public void error(Object message)
  {
    _logger.error(message);
  }

  public void error(Object message, Throwable throwable)
  {
    _logger.error(message, throwable);
  }

  public void warn(Object message, Throwable throwable)
  {
    _logger.warn(message, throwable);
  }
}
