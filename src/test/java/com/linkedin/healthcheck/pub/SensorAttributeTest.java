/*
 * Checks how SensorAttribute turns raw values into display strings for every AttributeDataType,
 * and how it builds display names. A second case hammers the date-based types from several threads
 * at once to show shared formatters give consistent output. All attributes hang off one
 * call-tracker sensor named "db", which only supplies the name prefix.
 */
package com.linkedin.healthcheck.pub;

import com.linkedin.healthcheck.pub.sensor.CallTrackerSensor;
import com.linkedin.util.CallTracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SensorAttributeTest
{
  /**
   * The tracker's clock always returns 0; only the sensor name "db" matters to these assertions.
   */
  private final Sensor _sensor = new CallTrackerSensor<CallTracker>("db", "Db", Set.of(), Map.of(),
                                                                     new CallTracker(1000, () -> 0L));

  @Test
  public void displaysEachDataType()
  {
    Date date = new Date(1700000000000L);
    // Integers get grouping separators; DOUBLE rounds to two places, 1234.567 to "1,234.57";
    // PERCENT scales by 100, 0.125 to "12.5%".
    assertDisplay(AttributeDataType.INTEGER, 1234, "1,234");
    assertDisplay(AttributeDataType.LONG, 5000000000L, "5,000,000,000");
    assertDisplay(AttributeDataType.DOUBLE, 1234.567, "1,234.57");
    assertDisplay(AttributeDataType.PERCENT, 0.125, "12.5%");
    // STORAGE picks the largest 1024-based unit: 512 stays bytes, 2048 is 2KB, 1572864 is 1.5 x
    // 1048576 so 1.5MB, and 3 << 30 is 3GB.
    assertDisplay(AttributeDataType.STORAGE, 512, "512B");
    assertDisplay(AttributeDataType.STORAGE, 2048L, "2KB");
    assertDisplay(AttributeDataType.STORAGE, 1572864L, "1.5MB");
    assertDisplay(AttributeDataType.STORAGE, 3L << 30, "3GB");
    // DURATION splits milliseconds into units, 90500 = 60000 + 30000 + 500 giving "1m30s500ms"; a
    // double of 3600000 is "1h", and a negative value is shown unformatted.
    assertDisplay(AttributeDataType.DURATION, 90500L, "1m30s500ms");
    assertDisplay(AttributeDataType.DURATION, 3600000.0, "1h");
    assertDisplay(AttributeDataType.DURATION, -5L, "-5");
    // Expected strings come from the JDK's default-locale DateFormat, so these pass in any locale;
    // DATETIME also accepts epoch milliseconds as a long.
    assertDisplay(AttributeDataType.TIME, date, DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date));
    assertDisplay(AttributeDataType.DATE, date, DateFormat.getDateInstance().format(date));
    assertDisplay(AttributeDataType.DATETIME, date.getTime(), DateFormat.getDateTimeInstance().format(date));
    assertDisplay(AttributeDataType.STRING, "up", "up");
    assertDisplay(AttributeDataType.BOOLEAN, false, "false");
    // A null value displays as an empty string regardless of type.
    assertDisplay(AttributeDataType.LONG, null, "");

    SensorAttribute attribute = new SensorAttribute(_sensor, "size", 1234, AttributeDataType.INTEGER,
                                                    AttributeMetricType.GAUGE, Set.of());
    // The display name prefixes the sensor name with a dot, and toString joins display name and
    // display value with " = ".
    assertEquals("db.size", attribute.getDisplayName());
    assertEquals("db.size = 1,234", attribute.toString());
  }

  @Test
  public void displaysDatesFromManyThreadsAtOnce() throws Exception
  {
    ExecutorService pool = Executors.newFixedThreadPool(4);
    List<Future<Boolean>> results = new ArrayList<>();
    for (int t = 0; t < 4; t++)
    {
      // Each thread's date is offset by 90061001 ms, one day plus one hour, minute, second and
      // millisecond, so a result formatted for another thread's date would differ in every field.
      Date date = new Date(1700000000000L + t * 90061001L);
      // Expected strings are computed on the calling thread before submission, giving each task a
      // fixed reference.
      String time = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
      String day = DateFormat.getDateInstance().format(date);
      String dateTime = DateFormat.getDateTimeInstance().format(date);
      results.add(pool.submit(() -> {
        boolean same = true;
        // The loop stops at the first mismatch, so a task returns false as soon as concurrent
        // formatting goes wrong.
        for (int i = 0; i < 20000 && same; i++)
        {
          same = AttributeDataType.TIME.format(date).equals(time) && AttributeDataType.DATE.format(date).equals(day)
                 && AttributeDataType.DATETIME.format(date).equals(dateTime);
        }
        return same;
      }));
    }
    // Shutdown lets queued tasks finish; get then waits for each and rethrows any task failure.
    pool.shutdown();
    for (Future<Boolean> result : results)
    {
      assertTrue(result.get());
    }
  }

  private void assertDisplay(AttributeDataType type, Object value, String expected)
  {
    SensorAttribute attribute = new SensorAttribute(_sensor, "a", value, type, AttributeMetricType.GAUGE, Set.of());
    // The message names type and value so a failing case among the many calls is identifiable.
    assertEquals(type + " of " + value, expected, attribute.getDisplayValue());
  }
}
