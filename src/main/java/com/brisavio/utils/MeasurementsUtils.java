package com.brisavio.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MeasurementsUtils {

    private static final String[] TIME_UNITS = {"d", "h", "m", "s"};
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /**
     * @return duration such as "1d 2h 3m 4s", parts that are zero are left out
     */
    public static String durationAsHumanReadableTime(long millis) {
        long[] parts = {TimeUnit.MILLISECONDS.toDays(millis), TimeUnit.MILLISECONDS.toHours(millis) % 24,
                TimeUnit.MILLISECONDS.toMinutes(millis) % 60, TimeUnit.MILLISECONDS.toSeconds(millis) % 60};

        StringBuilder result = new StringBuilder();
        for (int k = 0; k < parts.length; k++) {
            if (parts[k] != 0 || (k == parts.length - 1 && result.length() == 0)) {
                result.append(result.length() > 0 ? " " : "").append(parts[k]).append(TIME_UNITS[k]);
            }
        }
        return result.toString();
    }

    /**
     * @return size such as "1.5 MB" (1024 based); a negative size, as the JVM reports for an undefined one, keeps its sign
     */
    public static String bytesAsHumanReadableSize(long bytes) {
        int unit = 0;
        double size = bytes;
        while (Math.abs(size) >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", size, SIZE_UNITS[unit]);
    }
}
