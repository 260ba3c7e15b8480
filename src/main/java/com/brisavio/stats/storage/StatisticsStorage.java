/*
 * Defines how metric values are saved by time and read back for given times and metric names.
 */
package com.brisavio.stats.storage;

import java.util.List;
import java.util.Map;

public interface StatisticsStorage {

    void saveStatistics(long time, Map<String, String> values);

    Map<Long, Map<String, String>> getStatistics(List<Long> time, List<String> metrics);

}
