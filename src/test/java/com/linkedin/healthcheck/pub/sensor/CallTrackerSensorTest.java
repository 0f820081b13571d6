/*
 * Drives call trackers with a hand-stepped clock and checks every value the call-tracker sensors
 * report. The sensors cover a single tracker, a histogram tracker, and maps of either kind, where
 * each attribute is prefixed with its map key. The call helper advances the shared _now between
 * start and end, so each call's duration is exactly what it is given and expected averages, minima
 * and buckets can be worked out by hand. Other cases cover attribute selection, tag splitting,
 * reset, activity thresholds and refused attribute names.
 */
package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.AttributeDataType;
import com.linkedin.healthcheck.pub.AttributeMetricType;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.util.CallTracker;
import com.linkedin.util.CallTrackerMap;
import com.linkedin.util.HistogramCallTracker;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.xeril.util.clock.Clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class CallTrackerSensorTest
{
  /**
   * Mutable time read by the clock lambda; advancing it is the only way time passes in these
   * trackers.
   */
  private long _now = 10000;
  private final Clock _clock = () -> _now;

  /**
   * Start, advance, end: the recorded duration equals the duration argument.
   */
  private void call(CallTracker tracker, long duration, boolean error)
  {
    long startTime = tracker.startCall();
    _now += duration;
    if (error)
    {
      tracker.endCallWithError(startTime);
    }
    else
    {
      tracker.endCall(startTime);
    }
  }

  @Test
  public void reportsCallTrackerValues()
  {
    // The clock starts at 10000: a 100 ms success ends at 10100, a 300 ms error at 10400, and one
    // call is left open while the clock reaches 10450.
    CallTracker tracker = new CallTracker(60000, _clock);
    call(tracker, 100, false);
    call(tracker, 300, true);
    tracker.startCall();
    _now += 50;
    CallTrackerSensor.Config<CallTracker> config = new CallTrackerSensor.Config<CallTracker>();
    config.setSensorName("calls");
    config.setSensorType("Calls");
    // The three started calls meet the threshold of 3, so the sensor is active until reset clears
    // the counts.
    config.setActivityThreshold(3);
    config.setCallTracker(tracker);
    CallTrackerSensor<CallTracker> sensor = new CallTrackerSensor<CallTracker>(config);

    Map<String, SensorAttribute> attributes = byName(sensor.getAttributes());
    assertEquals(CallTrackerSensor.ATTRIBUTE_NAMES, attributes.keySet());
    // Interval end is 10000 + 60000, the interval having begun at the tracker's creation time.
    assertEquals(70000L, attributes.get("IntervalEndTime").getValue());
    // The two completed calls include the failed one; the open call counts only as a start.
    assertEquals(2, attributes.get("CallCount").getValue());
    assertEquals(3, attributes.get("CallStartCount").getValue());
    assertEquals(1, attributes.get("ErrorCount").getValue());
    // 1 error out of 2 completed calls gives 0.5; the average (100 + 300) / 2 is 200, the minimum
    // 100, and the 99th percentile falls on 300.
    assertEquals(0.5, attributes.get("ErrorRate").getValue());
    assertEquals(200.0, attributes.get("CallTimeAvg").getValue());
    assertEquals(100L, attributes.get("CallTimeMin").getValue());
    assertEquals(300L, attributes.get("CallTime99Pct").getValue());
    // One open call, started at 10400, is 50 ms old at 10450, hence both 50 ms values.
    assertEquals(1, attributes.get("Concurrency").getValue());
    assertEquals(50L, attributes.get("OutstandingStartTimeAvg").getValue());
    assertEquals(50L, attributes.get("TimeSinceLastCallStart").getValue());
    assertEquals(3L, attributes.get("NumberOfCalls").getValue());
    assertEquals(AttributeDataType.DURATION, attributes.get("CallTimeAvg").getType());
    assertEquals(AttributeMetricType.COUNTER, attributes.get("CallCountTotal").getMetricType());
    // The 60000 ms interval is shown in DURATION form as "1m".
    assertEquals("1m", sensor.getProperties().get("Interval"));
    assertTrue(sensor.isSensorActive());

    sensor.reset();
    // Reset stamps the current clock value, 10450, and zeroes running totals, dropping below the
    // activity threshold.
    assertEquals(_now, sensor.getLastResetTime());
    assertEquals(0L, sensor.getAttribute("CallStartCountTotal").getValue());
    assertFalse(sensor.isSensorActive());
  }

  @Test
  public void reportsOnlyChosenAttributesWithSplitTags()
  {
    CallTracker tracker = new CallTracker(1000, _clock);
    call(tracker, 10, false);
    CallTrackerSensor.Config<CallTracker> config = new CallTrackerSensor.Config<CallTracker>();
    config.setSensorName("calls");
    config.setSensorType("Calls");
    config.setCallTracker(tracker);
    config.setAttributeNames(Set.of("CallCount", "Concurrency"));
    // The single tag string is split on commas, trimmed, and empty pieces are dropped, giving a, b
    // and c.
    config.setTags(Set.of("a, b,,c"));
    // A one-element attribute tag set is split on commas; a set of two entries is kept as given.
    config.setAttributeTags(Map.of("CallCount", Set.of("x,y"), "Concurrency", Set.of("p,q", "r")));
    CallTrackerSensor<CallTracker> sensor = new CallTrackerSensor<CallTracker>(config);

    Map<String, SensorAttribute> attributes = byName(sensor.getAttributes());
    assertEquals(Set.of("CallCount", "Concurrency"), attributes.keySet());
    // An attribute left out of the chosen names is not reported, and looking it up yields null.
    assertNull(sensor.getAttribute("ErrorCount"));
    assertEquals(Set.of("a", "b", "c"), sensor.getTags());
    assertEquals(Set.of("x", "y"), attributes.get("CallCount").getTags());
    assertEquals(Set.of("p,q", "r"), attributes.get("Concurrency").getTags());
  }

  @Test
  public void refusesMisusedAttributeNames()
  {
    CallTracker tracker = new CallTracker(1000, _clock);
    // An unknown name in the attribute set and an empty sensor type each fail with
    // IllegalArgumentException, while looking up an unknown name returns null.
    assertThrows(IllegalArgumentException.class, () -> new CallTrackerSensor<CallTracker>(
        "calls", "Calls", 5, Set.of(), Map.of(), tracker, Set.of("CallCount", "Foo")));
    assertThrows(IllegalArgumentException.class, () -> new CallTrackerSensor<CallTracker>(
        "calls", "", 5, Set.of(), Map.of(), tracker, Set.of("CallCount")));
    assertNull(new CallTrackerSensor<CallTracker>("calls", "Calls", Set.of(), Map.of(), tracker).getAttribute("Foo"));

    CallTrackerMap<CallTracker> map = new CallTrackerMap<CallTracker>(1000);
    map.put("get", tracker);
    // A null sensor type is refused for the map sensor too, but a null attribute set is accepted.
    assertThrows(IllegalArgumentException.class, () -> new CallTrackerMapSensor<CallTracker>(
        "map", null, 5, Set.of(), Map.of(), map, Set.of("CallCount")));
    CallTrackerMapSensor<CallTracker> sensor = new CallTrackerMapSensor<CallTracker>(
        "map", "Map", 5, Set.of(), Map.of(), map, null);
    // A name without a key prefix, a name with trailing text, and a key absent from the map each
    // give null.
    assertNull(sensor.getAttribute("CallCount"));
    assertNull(sensor.getAttribute("get-CallCount-x"));
    assertNull(sensor.getAttribute("put-CallCount"));
  }

  @Test
  public void reportsHistogramBuckets()
  {
    // Completed durations of 150, 100 and 99 ms, plus one error with the "EXPIRY" kind and one
    // plain error, both lasting 0 ms.
    HistogramCallTracker tracker = new HistogramCallTracker(60000, _clock);
    call(tracker, 150, false);
    call(tracker, 100, false);
    call(tracker, 99, false);
    tracker.endCallWithError(tracker.startCall(), "EXPIRY");
    call(tracker, 0, true);
    HistogramCallTrackerSensor.Config<HistogramCallTracker> config = new HistogramCallTrackerSensor.Config<HistogramCallTracker>();
    config.setSensorName("calls");
    config.setSensorType("Calls");
    config.setCallTracker(tracker);
    HistogramCallTrackerSensor<HistogramCallTracker> sensor = new HistogramCallTrackerSensor<HistogramCallTracker>(config);

    Map<String, SensorAttribute> attributes = byName(sensor.getAttributes());
    assertEquals(HistogramCallTrackerSensor.ALLOWED_ATTRIBUTE_NAMES, attributes.keySet());
    // Only 99 lands in "0-100" and both 100 and 150 in "100-500", so a bucket includes its lower
    // bound; the two 0 ms errors fall in no duration bucket.
    assertEquals(1L, attributes.get("0-100").getValue());
    assertEquals(2L, attributes.get("100-500").getValue());
    assertEquals(0L, attributes.get("5000+").getValue());
    // Errors are counted under their kind name, with plain errors under "ERROR"; CallCount 5
    // includes both errors.
    assertEquals(1L, attributes.get("EXPIRY").getValue());
    assertEquals(1L, attributes.get("ERROR").getValue());
    assertEquals(AttributeDataType.LONG, attributes.get("ERROR").getType());
    assertEquals(5, attributes.get("CallCount").getValue());
    assertEquals(2, attributes.get("ErrorCount").getValue());
  }

  @Test
  public void reportsEachTrackerOfAMap()
  {
    // Two trackers share the map, but only "get" sees a call: one 20 ms error.
    CallTrackerMap<CallTracker> map = new CallTrackerMap<CallTracker>(60000);
    map.put("get", new CallTracker(60000, _clock));
    map.put("put", new CallTracker(60000, _clock));
    call(map.get("get"), 20, true);
    CallTrackerMapSensor.Config<CallTracker> config = new CallTrackerMapSensor.Config<CallTracker>();
    config.setSensorName("map");
    config.setSensorType("Map");
    config.setCallTrackerMap(map);
    config.setAttributeNames(Set.of("CallCount", "ErrorCount"));
    CallTrackerMapSensor<CallTracker> sensor = new CallTrackerMapSensor<CallTracker>(config);

    Map<String, SensorAttribute> attributes = byName(sensor.getAttributes());
    // Each chosen attribute appears once per map key as "<key>-<name>".
    assertEquals(Set.of("get-CallCount", "get-ErrorCount", "put-CallCount", "put-ErrorCount"), attributes.keySet());
    assertEquals(1, attributes.get("get-ErrorCount").getValue());
    assertEquals(0, attributes.get("put-CallCount").getValue());
    assertEquals(1, sensor.getAttribute("get-CallCount").getValue());
    assertEquals("1m", sensor.getProperties().get("Interval"));
    assertTrue(sensor.isSensorActive());

    // After the clock moves 5 ms, reset resets every tracker in the map and the sensor reports
    // that time.
    _now += 5;
    sensor.reset();
    assertEquals(0L, map.get("get").getCurrentCallCountTotal());
    assertEquals(_now, map.get("put").getLastResetTime());
    assertEquals(_now, sensor.getLastResetTime());
    // With the map emptied, the sensor reports inactive and a last reset time of 0.
    map.clear();
    assertFalse(sensor.isSensorActive());
    assertEquals(0, sensor.getLastResetTime());
  }

  @Test
  public void reportsBucketsOfEachHistogramTracker()
  {
    CallTrackerMap<HistogramCallTracker> map = new CallTrackerMap<HistogramCallTracker>(60000);
    map.put("get", new HistogramCallTracker(60000, _clock));
    // A 600 ms success lands in "500-1000"; the 10 ms error is kept out of "0-100" and counted
    // under "ERROR".
    call(map.get("get"), 600, false);
    call(map.get("get"), 10, true);
    HistogramCallTrackerMapSensor.Config<HistogramCallTracker> config = new HistogramCallTrackerMapSensor.Config<HistogramCallTracker>();
    config.setSensorName("map");
    config.setSensorType("Map");
    config.setCallTrackerMap(map);
    HistogramCallTrackerMapSensor<HistogramCallTracker> sensor = new HistogramCallTrackerMapSensor<HistogramCallTracker>(config);

    Map<String, SensorAttribute> attributes = byName(sensor.getAttributes());
    // With one key, every allowed histogram name appears exactly once, prefixed with "get-".
    assertEquals(HistogramCallTrackerSensor.ALLOWED_ATTRIBUTE_NAMES.size(), attributes.size());
    assertEquals(1L, attributes.get("get-500-1000").getValue());
    assertEquals(0L, attributes.get("get-0-100").getValue());
    assertEquals(2, attributes.get("get-CallCount").getValue());
    assertEquals(1L, sensor.getAttribute("get-ERROR").getValue());
    assertEquals(AttributeMetricType.COUNTER, sensor.getAttribute("get-ERROR").getMetricType());
  }

  private static Map<String, SensorAttribute> byName(SensorAttribute[] attributes)
  {
    return Arrays.stream(attributes).collect(Collectors.toMap(SensorAttribute::getName, attribute -> attribute));
  }
}
