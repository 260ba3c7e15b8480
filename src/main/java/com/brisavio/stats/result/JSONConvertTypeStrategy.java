/*
 * Renders results as JSON keyed by formatted time strings rather than by raw millisecond values.
 */
package com.brisavio.stats.result;

import com.brisavio.utils.DateTimeUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONObject;

public class JSONConvertTypeStrategy implements ResultTypeStrategy {
    @Override
    public String processResult(Map<Long, Map<String, String>> result) {
        // A TreeMap orders entries by the formatted string. If two timestamps format to the same
        // string, the later put replaces the earlier one.
        Map<String, Map<String, String>> converted = new TreeMap<String, Map<String, String>>();
        for (Map.Entry<Long, Map<String, String>> entry : result.entrySet()) {
            String date = DateTimeUtils.convertToStatisticsFormat(String.valueOf(entry.getKey()));
            converted.put(date, entry.getValue());
        }

        return JSONObject.toJSONString(converted);
    }
}
