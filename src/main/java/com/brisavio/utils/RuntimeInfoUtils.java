/*
 * Collects a snapshot of the running JVM from the platform management beans into nested maps for
 * operating system, runtime, security manager and memory. LinkedHashMap keeps keys in insertion
 * order, except for the masked copy of system properties, which is a HashMap. Sizes, uptime and
 * start time become strings through MeasurementsUtils and DateTimeUtils. Values of properties or
 * -D arguments whose names look like credentials are replaced with asterisks unless masking is
 * turned off.
 */
package com.brisavio.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuntimeInfoUtils {

    public static Map<String, Object> getInfo() {
        // Masking is on by default.
        return getInfo(true);
    }

    public static Map<String, Object> getInfo(boolean maskPasswords) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("os", getSystemInfo());
        result.put("runtime", getRuntimeInfo(maskPasswords));
        result.put("securityManager", getSecurityInfo());
        result.put("memory", getMemoryInfo());
        return result;
    }

    public static Object getSecurityInfo() {
        // Returns a string, "enabled" or "disabled", depending on whether a security manager is
        // installed.
        return System.getSecurityManager() == null ? "disabled" : "enabled";
    }

    public static Map<String, Object> getSystemInfo() {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", operatingSystemMXBean.getName());
        result.put("version", operatingSystemMXBean.getVersion());
        result.put("arch", operatingSystemMXBean.getArch());
        result.put("processors", operatingSystemMXBean.getAvailableProcessors());
        return result;
    }

    public static Map<String, Object> getRuntimeInfo(boolean maskPasswords) {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", runtimeMXBean.getVmName());
        result.put("spec", runtimeMXBean.getSpecVersion());
        result.put("version", runtimeMXBean.getVmVersion());
        result.put("vendor", runtimeMXBean.getVmVendor());
        result.put("args", mask(runtimeMXBean.getInputArguments(), maskPasswords));
        // The epoch-millisecond start time is passed as a digit string, so DateTimeUtils takes its
        // numeric path. Such values have far more than eight digits, skip the yyyyMMdd check, and
        // print as MM-dd-YYYY HH.mm in UTC.
        result.put("startTime", DateTimeUtils.convertToStatisticsFormat(String.valueOf(runtimeMXBean.getStartTime())));
        result.put("uptime", MeasurementsUtils.durationAsHumanReadableTime(runtimeMXBean.getUptime()));
        result.put("system", mask(runtimeMXBean.getSystemProperties(), maskPasswords));
        return result;
    }

    public static Map<String, Object> getMemoryInfo() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("heap", convert(memoryMXBean.getHeapMemoryUsage()));
        result.put("offheap", convert(memoryMXBean.getNonHeapMemoryUsage()));
        result.put("pendingFinalizationCount", memoryMXBean.getObjectPendingFinalizationCount());
        return result;
    }

    private static Map<String, Object> convert(MemoryUsage memoryUsage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("init", MeasurementsUtils.bytesAsHumanReadableSize(memoryUsage.getInit()));
        result.put("used", MeasurementsUtils.bytesAsHumanReadableSize(memoryUsage.getUsed()));
        // getMax is -1 when the limit is undefined, and that negative value is passed on as free
        // space instead of subtracting used from it.
        result.put("free", MeasurementsUtils.bytesAsHumanReadableSize(memoryUsage.getMax() < 0 ? memoryUsage.getMax() : memoryUsage.getMax() - memoryUsage.getUsed()));
        result.put("committed", MeasurementsUtils.bytesAsHumanReadableSize(memoryUsage.getCommitted()));
        result.put("max", MeasurementsUtils.bytesAsHumanReadableSize(memoryUsage.getMax()));
        return result;
    }

    private static Map<String, String> mask(Map<String, String> systemProperties,
                                            boolean maskPasswords) {
        // Works on a copy, so the caller's map is left unchanged; the copy loses property order.
        Map<String, String> result = new HashMap<>(systemProperties);
        if (maskPasswords) for (Map.Entry<String,String> entry : result.entrySet()) {
            if (isPassword(entry.getKey())) {
                entry.setValue("********");
            }
        }

        return result;
    }

    private static List<String> mask(List<String> inputArguments, boolean maskPasswords) {
        List<String> result = new ArrayList<>(inputArguments);
        // Only -D arguments containing '=' are checked, and the name up to and including '=' is
        // what gets tested. So "-Ddb.password=abc" becomes "-Ddb.password=********", while
        // "-Xmx512m" or "-Dflag" stay as they are.
        if (maskPasswords) for (int k = 0; k < result.size(); k++) {
            String argument = result.get(k);
            int valueStart = argument.indexOf('=') + 1;
            if (argument.startsWith("-D") && valueStart > 0 && isPassword(argument.substring(0, valueStart))) {
                result.set(k, argument.substring(0, valueStart) + "********");
            }
        }

        return result;
    }

    private static boolean isPassword(String property) {
        // Case-insensitive substring match, so any name containing "key" anywhere is masked as
        // well.
        String lowerCase = property.toLowerCase();
        return lowerCase.contains("password") ||
            lowerCase.contains("pswrd") ||
            lowerCase.contains("secret") ||
            lowerCase.contains("scrt") ||
            lowerCase.contains("key");
    }

}
