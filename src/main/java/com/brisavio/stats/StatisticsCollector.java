/*
 * Collects Record entries and acts as its own stats logger. On each flush it has every Record
 * report into one fresh map, then passes that map to each registered StatsLogger in order. The
 * loggers are kept in a copy-on-write list, so new ones can be added while a flush iterates.
 */
package com.brisavio.stats;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatisticsCollector extends CommonStatisticsCollector<Record> implements CommonStatsLogger<Record> {

    private final Collection<StatsLogger> loggers = new CopyOnWriteArrayList<>();

    public StatisticsCollector(){
        setLogger(this);
    }

    public StatisticsCollector(StatsLogger logger){
        setLogger(this);
        addLogger(logger);
    }

    public StatisticsCollector(StatsLogger logger, long reportInterval, boolean addShutdownHook){
        // A constructor cannot pass this to super, so it passes null and then registers itself as
        // the logger.
        super(null, reportInterval, addShutdownHook);
        setLogger(this);
        addLogger(logger);
    }

    public void addLogger(StatsLogger newLogger){
        loggers.add(newLogger);
    }

    @Override
    public Record createEntry(String operation) {
        return new Record(operation);
    }

    @Override
    public void logStatistics(Map<String, Record> stats) {
        // A new map is built for each flush. A consumer that adds entries, as DefaultStatsLogger
        // does, changes what the loggers after it receive.
        Map<String, String> resolvedMetricsToStore = new ConcurrentHashMap<>();

        //Build common map
        for (String key: stats.keySet()) {
            Record record = stats.get(key);
            record.report(resolvedMetricsToStore);
        }

        //Send metrics to consumers
        for (StatsLogger logger: loggers){
            logger.logStatistics(resolvedMetricsToStore);
        }
    }
}
