/*
 * Adds process CPU load and used heap to a metrics map and saves the map to a StatisticsStorage,
 * keyed by the start of the current minute. With no storage it returns at once. Any exception
 * while collecting or saving is logged rather than thrown.
 */
package com.brisavio.stats;

import com.brisavio.stats.storage.StatisticsStorage;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DefaultStatsLogger implements StatsLogger {

    private static Logger logger = LogManager.getLogger(DefaultStatsLogger.class);

    public static String CPU_METRIC_NAME = "CPU";
    public static String MEMORY_METRIC_NAME = "Memory";
    /** storage quantum size in milliseconds*/
    private static final long MINUTE = 60 * 1000;

    private final StatisticsStorage statisticsStorage;

    public DefaultStatsLogger(StatisticsStorage statisticsStorage){
        this.statisticsStorage = statisticsStorage;
    }

    @Override
    public void logStatistics(Map<String, String> values) {
        if (statisticsStorage == null){
            return;
        }

        try {
            // These entries are written into the caller's map, so any later consumer given the
            // same map also sees them.
            values.put(CPU_METRIC_NAME, getCurrentCPULoad());
            values.put(MEMORY_METRIC_NAME, getOccupiedMemory());

            long time = System.currentTimeMillis();
            // Floors the time to the start of its minute, e.g. 125500 ms becomes 120000 ms.
            time = time - (time % MINUTE);

            statisticsStorage.saveStatistics(time, values);
        } catch (Exception e) {
            logger.error("Statistics storing failed", e);
        }
    }

    private String getCurrentCPULoad(){
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        if (osBean != null){
            return osBean.getProcessCpuLoad() + "";
        } else {
            return "No data";
        }
    }


    private String getOccupiedMemory() {
        // Used heap bytes divided by one million, as a float string, e.g. 52000000 bytes gives
        // "52.0".
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (float) (1000*1000) + "";
    }
}
