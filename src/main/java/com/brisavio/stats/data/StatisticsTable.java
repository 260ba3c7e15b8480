/*
 * Pivots time-keyed metric maps into a table with one row per timestamp in ascending order and one
 * column per metric name found at any time. Columns are sorted alphabetically, and a leading Time
 * column is added.
 */
package com.brisavio.stats.data;

import com.brisavio.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class StatisticsTable {

    List<String> columnNames;

    List<List<String>> columnValues;

    public StatisticsTable(Map<Long, Map<String, String>> metrics) {
        ArrayList<Long> allTimes = new ArrayList<Long>(metrics.keySet());
        Collections.sort(allTimes);
        HashSet<String> allColumns = new HashSet<String>();
        for (Map<String, String> value : metrics.values()) {
            allColumns.addAll(value.keySet());
        }

        columnNames = new ArrayList<String>(allColumns);
        Collections.sort(columnNames);
        columnValues = new ArrayList<List<String>>();
        for (Long nextTime : allTimes) {
            Map<String, String> stats = metrics.get(nextTime);
            ArrayList<String> values = new ArrayList<String>();
            values.add(DateTimeUtils.convertToStatisticsFormat(nextTime + ""));
            for(String columnName: columnNames) {
                // A metric missing at this time is shown as "No data", so every row has as many
                // cells as there are metric columns.
                values.add(stats.containsKey(columnName)? stats.get(columnName): "No data");
            }

            columnValues.add(values);
        }

        // The Time header is added only after the rows are built, so the loop above walks metric
        // names only. Each row already begins with its formatted time.
        columnNames.add(0, "Time");
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public List<List<String>> getColumnValues() {
        return columnValues;
    }
}
