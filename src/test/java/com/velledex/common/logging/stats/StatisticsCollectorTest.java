package com.velledex.common.logging.stats;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class StatisticsCollectorTest {

    @Test
    public void twoSessionsMeasuredAtOnceAreEachRecorded() {
        StatisticsCollector collector = new StatisticsCollector() {};
        collector.getHistory();
        SessionStat first = new SessionStat(1L);
        first.setUrl("http://a.example/");
        SessionStat second = new SessionStat(2L);
        second.setUrl("http://a.example/");

        StatisticsCollector.startMeasurement(first);
        StatisticsCollector.startMeasurement(second);
        // a fresh stat with the same id ends a session, as the handle stats are ended
        collector.endMeasurement(new SessionStat(2L), Collections.<String, String>emptyMap(), 200L);
        collector.endMeasurement(new SessionStat(1L), Collections.<String, String>emptyMap(), 300L);

        Map<String, MeasurementSeries> history = collector.getHistory();
        assertEquals(2, history.get(first.describe()).measurements.size());
    }
}
