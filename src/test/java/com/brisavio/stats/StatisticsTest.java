/*
 * Exercises the statistics pipeline in two halves over an in-memory storage: StatisticsCollector
 * with DefaultStatsLogger aggregates operation timings and saves them keyed by minute, and
 * StatisticsRetriever reads minutes back for a time range and renders them as JSON, date-keyed
 * JSON or an HTML table. The storage records every minute requested, so tests can check which
 * minutes the retriever asks for. T0 is a fixed minute-aligned instant, so expected keys and
 * formatted dates do not change between runs.
 */
package com.brisavio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisavio.stats.storage.StatisticsRetriever;
import com.brisavio.stats.storage.StatisticsRetriever.ResultType;
import com.brisavio.stats.storage.StatisticsStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class StatisticsTest {

    private static final long MINUTE = 60000;
    /** 2016-11-05 00:00 UTC */
    private static final long T0 = 1478304000000L;

    /** the caller's storage: metrics by minute */
    private static class MapStorage implements StatisticsStorage {
        /**
         * Values are copied on save so later changes to the caller's map do not alter what was
         * stored.
         */
        final TreeMap<Long, Map<String, String>> stored = new TreeMap<>();
        /**
         * Every timestamp asked for, in request order, duplicates kept.
         */
        final List<Long> requested = new ArrayList<>();

        @Override
        public void saveStatistics(long time, Map<String, String> values) {
            stored.put(time, new HashMap<>(values));
        }

        @Override
        public Map<Long, Map<String, String>> getStatistics(List<Long> times, List<String> metrics) {
            // Returns only minutes that were stored, narrowed to the given metric keys unless the
            // list is null.
            requested.addAll(times);
            Map<Long, Map<String, String>> result = new HashMap<>();
            for (Long time : times) {
                if (stored.containsKey(time)) {
                    Map<String, String> values = new HashMap<>(stored.get(time));
                    if (metrics != null) {
                        values.keySet().retainAll(metrics);
                    }
                    result.put(time, values);
                }
            }
            return result;
        }
    }

    private static Map<String, String> metrics(String... namesAndValues) {
        Map<String, String> result = new HashMap<>();
        for (int k = 0; k < namesAndValues.length; k += 2) {
            result.put(namesAndValues[k], namesAndValues[k + 1]);
        }
        return result;
    }

    @Test
    public void collectorStoresOperationMetricsAtTheMinute() {
        MapStorage storage = new MapStorage();
        StatisticsCollector collector = new StatisticsCollector(new DefaultStatsLogger(storage));
        // Two operations of 2,000,000 and 4,000,000 are stored as average 3.0, so results are in
        // units a million times larger than the input; the variance 2.0 is the sample variance of
        // 2 and 4, (1 + 1) / (2 - 1).
        collector.logOperation("db.get", 2000000);
        collector.logOperation("db.get", 4000000);
        collector.flush();

        assertEquals(1, storage.stored.size());
        long time = storage.stored.keySet().iterator().next();
        // Saved under a whole-minute timestamp.
        assertEquals(0, time % MINUTE);
        Map<String, String> stored = storage.stored.get(time);
        assertEquals("2", stored.get("db.get.totalexec"));
        assertEquals("3.0", stored.get("db.get.average"));
        assertEquals("2.0", stored.get("db.get.variance"));
        assertTrue(stored.containsKey("db.get.frequency"));
        // CPU and memory metrics are saved alongside the operation metrics, and the memory value
        // parses as a float.
        assertTrue(stored.containsKey(DefaultStatsLogger.CPU_METRIC_NAME));
        Float.parseFloat(stored.get(DefaultStatsLogger.MEMORY_METRIC_NAME));

        // A flush with no new operations saves totalexec 0, so the previous flush reset the
        // counters.
        collector.flush();
        assertEquals("0", storage.stored.lastEntry().getValue().get("db.get.totalexec"));
    }

    @Test
    public void collectorReportsByItselfOnceTheIntervalHasPassed() throws Exception {
        MapStorage storage = new MapStorage();
        // With 1 as the second argument the collector saves by itself: after the 5 ms sleep the
        // next logOperation leads to a save whose count is 1.
        StatisticsCollector collector = new StatisticsCollector(new DefaultStatsLogger(storage), 1, false);
        collector.logOperation("db.put", 1000000);
        Thread.sleep(5);
        collector.logOperation("db.put", 1000000);
        assertEquals("1", storage.stored.lastEntry().getValue().get("db.put.totalexec"));
    }

    private static MapStorage twoMinutesOfMetrics() {
        MapStorage storage = new MapStorage();
        storage.saveStatistics(T0, metrics("db.get.totalexec", "4", "db.get.average", "2.5", "db.get.variance", "0.1",
                "db.get.frequency", "1.0", "CPU", "0.5", "Memory", "12.0"));
        // The second minute lacks most metrics and holds a non-numeric average; below, missing CPU
        // prints as "No data" and the bad average makes the derived exectime null.
        storage.saveStatistics(T0 + 2 * MINUTE, metrics("db.get.totalexec", "1", "db.get.average", "x", "Memory", "13.0"));
        return storage;
    }

    private static Map<String, String> range(long start, long end, String offset) {
        Map<String, String> params = metrics("startTime", String.valueOf(start), "endTime", String.valueOf(end));
        if (offset != null) {
            params.put("offset", offset);
        }
        return params;
    }

    @Test
    public void retrieverGivesMetricsAsJsonConvertedJsonAndHtml() {
        StatisticsRetriever retriever = new StatisticsRetriever(twoMinutesOfMetrics());
        // Start and end lie 5 s past a minute, yet the T0 minute is included, so each bound falls
        // back to the minute it is in.
        Map<String, String> params = range(T0 + 5000, T0 + 2 * MINUTE + 5000, null);
        // Operation metrics such as db.get.totalexec are listed under their prefix db.get.
        assertEquals(Arrays.asList("CPU", "Memory", "db.get"), retriever.getAvailableMetrics(params));

        // Asking for "db.get" gives all its metrics plus a derived exectime, 4 × 2.5 = 10.0; "cpu"
        // in lower case matches CPU, and the unrequested Memory is left out.
        JSONObject json = (JSONObject) JSONValue.parse(retriever.getStatistics(params, Arrays.asList("db.get", "cpu"), ResultType.JSON));
        assertEquals(metrics("db.get.totalexec", "4", "db.get.average", "2.5", "db.get.variance", "0.1", "db.get.frequency", "1.0",
                "db.get.exectime", "10.0", "CPU", "0.5"), json.get(String.valueOf(T0)));
        // With a non-numeric average the exectime becomes the string "null".
        assertEquals(metrics("db.get.totalexec", "1", "db.get.average", "x", "db.get.exectime", "null"),
                json.get(String.valueOf(T0 + 2 * MINUTE)));

        JSONObject converted = (JSONObject) JSONValue.parse(
                retriever.getStatistics(params, Arrays.asList("Memory"), ResultType.JSON_CONVERT));
        // JSON_CONVERT keys each minute by its formatted date, month first, with a dot between
        // hour and minute.
        assertEquals(metrics("Memory", "12.0"), converted.get("11-05-2016 00.00"));
        assertEquals(metrics("Memory", "13.0"), converted.get("11-05-2016 00.02"));

        // The table lists CPU before db.get.totalexec although they were requested the other way
        // round, and a missing value prints as "No data".
        assertEquals("<table><tr><th>Time</th><th>CPU</th><th>db.get.totalexec</th></tr>"
                        + "<tr><td>11-05-2016 00.00</td><td>0.5</td><td>4</td></tr>"
                        + "<tr><td>11-05-2016 00.02</td><td>No data</td><td>1</td></tr></table>",
                retriever.getStatistics(params, Arrays.asList("db.get.totalexec", "CPU"), ResultType.HTML));
    }

    @Test
    public void timeParamsChooseTheMinutesToFetch() {
        MapStorage storage = twoMinutesOfMetrics();
        StatisticsRetriever retriever = new StatisticsRetriever(storage);

        // With offset 2 every second minute from start is requested while it stays within the end:
        // T0, T0 + 2 and T0 + 4 minutes for an end of T0 + 5.
        retriever.getAvailableMetrics(range(T0, T0 + 5 * MINUTE, "2"));
        assertEquals(Arrays.asList(T0, T0 + 2 * MINUTE, T0 + 4 * MINUTE), storage.requested);
        storage.requested.clear();
        // Offset 0 still steps one minute at a time, and both ends are requested.
        retriever.getAvailableMetrics(range(T0, T0 + MINUTE, "0"));
        assertEquals(Arrays.asList(T0, T0 + MINUTE), storage.requested);
        // An end before the start gives an empty string.
        assertEquals("", retriever.getStatistics(range(T0 + MINUTE, T0, null), Arrays.asList("CPU"), ResultType.JSON));

        storage.requested.clear();
        long now = System.currentTimeMillis();
        // Stores a value at the current minute so the relative range below includes it.
        storage.saveStatistics(now - now % MINUTE, metrics("CPU", "0.7"));
        JSONObject lastHour = (JSONObject) JSONValue.parse(
                retriever.getStatistics(metrics("time", "HOUR"), Arrays.asList("CPU"), ResultType.JSON));
        assertEquals(metrics("CPU", "0.7"), lastHour.get(String.valueOf(now - now % MINUTE)));
        // time=HOUR asks for 60 minutes ending at the current one.
        assertEquals(60, storage.requested.size());
        storage.requested.clear();
        retriever.getAvailableMetrics(metrics("time", "WEEK"));
        // WEEK asks for 60 × 24 × 7 = 10080 minutes, listed from the newest back, so the last one
        // requested is 10079 minutes before the first.
        assertEquals(60 * 24 * 7, storage.requested.size());
        assertEquals(storage.requested.get(0) - (60 * 24 * 7 - 1) * MINUTE, (long) storage.requested.get(60 * 24 * 7 - 1));
    }
}
