/*
 * Turns a start and end time in milliseconds into minute-aligned timestamps to fetch, stepping
 * from start to end inclusive by an offset in minutes.
 */
package com.brisavio.stats.time;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RangeTimeProcessing implements TimeProcessing{
    private static final long MINUTE = 1000 * 60;

    @Override
    public List<Long> getTimesToFetch(Map<String, String> times) {
        List<Long> result = new ArrayList<Long>();
        //check params correctness
        if(times == null || !(times.containsKey(TimeParams.startTime.name()) && times.containsKey(TimeParams.endTime.name()))) {
            return result;
        }

        // A missing key returns an empty list, but a non-numeric start or end value throws
        // NumberFormatException to the caller.
        long startTime = Long.parseLong(times.get(TimeParams.startTime.name()));
        // Truncates to the whole minute, e.g. 125000 becomes 120000.
        startTime = startTime - startTime % MINUTE; //cut to minute

        long endTime = Long.parseLong(times.get(TimeParams.endTime.name()));
        endTime = endTime - endTime % MINUTE; //cut to minute

        int offset = 1; //offset by default 1 min
        try {
            if(times.containsKey(TimeParams.offset.name())) {
                offset = Integer.valueOf(times.get(TimeParams.offset.name()));
            }
        } catch (NumberFormatException e) {
            //keep default offset
        }
        // a non-positive offset would never reach endTime
        if (offset < 1) {
            offset = 1;
        }

        // With start 0, end 180000 and offset 1 this yields 0, 60000, 120000, 180000; a start
        // after the end gives an empty list.
        if(startTime <= endTime) {
            do {
                result.add(startTime);
                startTime += offset * MINUTE;
            } while (startTime <= endTime);
        }

        return result;
    }
}
