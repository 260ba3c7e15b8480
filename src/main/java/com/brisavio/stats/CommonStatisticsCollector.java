/*
 * Collects per-operation timing entries in a concurrent map and hands the whole map to a pluggable
 * stats logger at intervals. Callers pass an operation name and duration to logOperation, which
 * creates the entry on first use through the subclass's createEntry and then forwards the duration
 * to that entry's execute. Once more than reportInterval milliseconds have passed since the last
 * report, one calling thread resets the report time and flushes. flush does the same on demand
 * and, if requested in the constructor, once at JVM shutdown.
 */
package com.brisavio.stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class CommonStatisticsCollector<T extends LogEntry> {

    private static Logger log = LogManager.getLogger(CommonStatisticsCollector.class);

    /*
    Attributes
     */
    private static final long DEFAULT_REPORT_INTERVAL = 120000;
    private final Lock lock = new ReentrantLock();
    private volatile CommonStatsLogger<T> logger = null;
    private final ConcurrentHashMap<String, T> logEntries = new ConcurrentHashMap<>();
    /**
     * Starts at construction time, so the first periodic report comes one interval after the
     * collector is created.
     */
    private volatile long lastReportTime = System.currentTimeMillis();
    private volatile long reportInterval;

    /*
    Constructor
     */
    public CommonStatisticsCollector(){
        this(null);
    }

    public CommonStatisticsCollector(CommonStatsLogger<T> logger){
        this(logger, DEFAULT_REPORT_INTERVAL, false);
    }

    public CommonStatisticsCollector(CommonStatsLogger<T> logger, long reportInterval, boolean addShutdownHook){
        this.reportInterval = reportInterval;
        setLogger(logger);

        // The hook calls flush once at JVM exit, so counts gathered since the last periodic report
        // still reach the logger.
        if (addShutdownHook){
            Runtime.getRuntime().addShutdownHook(new Thread(){
                @Override
                public void run() {
                    flush();
                }
            });
        }
    }

    /*
    Configuration
     */
    protected void setLogger(CommonStatsLogger<T> newLogger){
        logger = newLogger;
    }

    /*
    Execution
     */
    public void logOperation(String operation, long operationExecTime) {
        try {
            long time = System.currentTimeMillis();

            // The unlocked check keeps the common path free of locking. The recheck under the lock
            // lets only one of several racing threads claim the report. Example: with a 120000
            // interval and lastReportTime 1000, a call at 121001 sees 120001 and reports.
            if (time - lastReportTime > reportInterval){
                boolean report = false;

                try {
                    lock.lock();
                    if (time - lastReportTime > reportInterval){
                        lastReportTime = time;
                        report = true;
                    }
                } finally {
                    lock.unlock();
                }
                // The flush runs after the lock is released, so a slow logger does not block other
                // threads that need the lock to create entries.
                if (report){
                    flushInternally();
                }
            }

            // Get, then lock, then get again, so createEntry runs at most once per operation name
            // even when threads race on a new name.
            T record = logEntries.get(operation);
            if (record == null) {
                try {
                    lock.lock();
                    record = logEntries.get(operation);
                    if (record == null) {
                        record = createEntry(operation);
                        logEntries.put(operation, record);
                    }
                } finally {
                    lock.unlock();
                }
            }
            record.execute(operationExecTime);
        } catch (Throwable tt){
            log.error("Statistics collection failed ", tt);
        }
    }

    public void flush(){
        try {
            lock.lock();
            // Resetting the timer here stops the next logOperation from triggering a second report
            // right after a manual flush.
            lastReportTime = System.currentTimeMillis();
        } finally {
            lock.unlock();
        }
        flushInternally();
    }

    private void flushInternally() {
        // With no logger set, every flush does nothing.
        if (logger != null){
            logger.logStatistics(logEntries);
        }
    }

    public abstract T createEntry(String operation);
}
