/*
 * Builds the minute timestamps to fetch for a named period, counting back from the current minute.
 * HOUR gives 60 keys, DAY gives 1440 and WEEK gives 10080; a missing or unknown period gives 10.
 * Period names match case-insensitively.
 */
package com.brisavio.stats.time;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimePeriodProcessing implements TimeProcessing{
    private static final long MINUTE = 1000 * 60;

    public static enum TIME_PERIODS {
        HOUR,
        DAY,
        WEEK
    }

    @Override
    public List<Long> getTimesToFetch(Map<String, String> params) {
        List<Long> result = new ArrayList<Long>();

        String timePeriod = null;
        if (params != null && params.containsKey(TimeParams.time.name())) {
            timePeriod = params.get(TimeParams.time.name());
        }

        long startTime =  System.currentTimeMillis(); //current time cut to minutes
        // Truncates to a whole minute, so 125,000 ms becomes 120,000 and every generated time is a
        // multiple of MINUTE.
        startTime = startTime - startTime % MINUTE;

        int numberOfKeys = 0;
        if (timePeriod == null) {
            numberOfKeys = 10;
        } else {
            if (timePeriod.equalsIgnoreCase(TIME_PERIODS.HOUR.name())) {
                numberOfKeys = 60;
            } else if (timePeriod.equalsIgnoreCase(TIME_PERIODS.DAY.name())) {
                numberOfKeys = 60 * 24;
            } else if (timePeriod.equalsIgnoreCase(TIME_PERIODS.WEEK.name())) {
                numberOfKeys = 60 * 24 * 7;
            } else {
                numberOfKeys = 10;
            }
        }

        for (int k = 0; k < numberOfKeys; k++) {
            // Keys run newest first: k=0 is the current minute and k=1 is one minute earlier, so
            // the list is in descending order.
            result.add(startTime - k * MINUTE);
        }

        return result;
    }
}
