package com.brisavio.stats;

import java.util.Map;

public interface CommonStatsLogger<T> {
    /**
     * Stores all gathered statistics.
     * Method would be called by the statistics collector periodically, when measures are pushed into collector.
     * @param values - field that stores statistics for each operation
     */
    public void logStatistics(Map<String, T> values);
}
