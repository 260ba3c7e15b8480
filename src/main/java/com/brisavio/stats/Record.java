/*
 * Accumulates execution counts and durations for one operation and turns them into interval and
 * lifetime reports. execute adds each duration to lifetime counters, to since-last-report counters
 * and to a variance calculator. report drains the interval counters, writes four interval metrics
 * into a shared map, and logs both an interval summary and a lifetime summary. The reports divide
 * durations by one million and label the result ms, so execute expects nanoseconds.
 */
package com.brisavio.stats;

import com.brisavio.stats.utils.WelfordSampleVarianceCalculator;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Record implements LogEntry {

    /**
     * Logs under StatisticsCollector's category rather than Record's.
     */
    private static Logger log = LogManager.getLogger(StatisticsCollector.class);

    /**
     * Metric key suffixes. toString returns the suffix, so concatenating an operation name "save"
     * with average gives "save.average".
     */
    public enum Postfix {
        totalexec(".totalexec"),
        frequency(".frequency"),
        average(".average"),
        variance(".variance");

        private final String value;
        private Postfix(String value){
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private String operationName;
    private AtomicInteger totalExecutions;
    private AtomicInteger executionsFromLastReport;
    private long lastReportTimeStamp;
    private long firstExecutionTimeStamp;
    private AtomicLong totalExecutionTimeSum;
    private AtomicLong executionsFromLastReportTimesSum;
    private WelfordSampleVarianceCalculator varianceCalculator;

    public Record(String name){
        this.operationName = name;
        totalExecutions = new AtomicInteger(0);
        executionsFromLastReport = new AtomicInteger(0);
        totalExecutionTimeSum = new AtomicLong(0);
        executionsFromLastReportTimesSum =  new AtomicLong(0);
        // A value of -1 marks that the operation has not run yet.
        firstExecutionTimeStamp = -1;
        varianceCalculator = new WelfordSampleVarianceCalculator();
    }

    @Override
    public void execute(long time){
        // The first execution sets both timestamps, so the rates are measured from the first call
        // rather than from when the entry was created.
        if (firstExecutionTimeStamp < 0){
            lastReportTimeStamp = System.currentTimeMillis();
            firstExecutionTimeStamp = lastReportTimeStamp;
        }

        totalExecutions.incrementAndGet();
        executionsFromLastReport.incrementAndGet();
        totalExecutionTimeSum.addAndGet(time);
        executionsFromLastReportTimesSum.addAndGet(time);
        varianceCalculator.push(time);
    }

    public void report(Map<String, String> metricsToStore){
        long timeFromLastReport = lastReportTimeStamp;
        lastReportTimeStamp = System.currentTimeMillis();
        // getAndSet reads and zeroes in one step, so executions that arrive during the report fall
        // into the next interval instead of being lost.
        long executionsFromLastReportCount = executionsFromLastReport.getAndSet(0);

        long totalTimeSum = totalExecutionTimeSum.get();
        long lastTimeSum = executionsFromLastReportTimesSum.getAndSet(0);

        int totalExecs = totalExecutions.get();

        // This variance covers only the interval since the last reset.
        double variance = varianceCalculator.getAndReset();

        //Calculate report for last interval
        long time = System.currentTimeMillis();
        float ops = 0;
        // Guards against a zero elapsed time. Example: 300 executions over 60000 ms gives 300 / 60
        // = 5.0 ops.
        if (time - timeFromLastReport > 0){
            ops = executionsFromLastReportCount / ((time - timeFromLastReport) / 1000f);
        }
        // The long division happens before the float conversion, e.g. 5000000 ns over 2 executions
        // gives 2500000, later shown as 2.5 ms.
        float averageExecutionTime = executionsFromLastReportCount > 0 ? lastTimeSum / executionsFromLastReportCount : 0;

        String report =
                "[" + operationName + "]: report time " + (time - timeFromLastReport) + "ms, "+
                        "executions = " + executionsFromLastReportCount + ", " +
                        "ops = " + ops + ", " +
                        "average response time = " + averageExecutionTime / (1000f * 1000f) +"ms.\n";

        log.info(report);

        metricsToStore.put(operationName + Postfix.totalexec, executionsFromLastReportCount + "");
        metricsToStore.put(operationName + Postfix.frequency, ops + "");
        metricsToStore.put(operationName + Postfix.average, averageExecutionTime / (1000f * 1000f) + "");
        // The variance of squared nanoseconds is divided by 10^12 to express it in squared
        // milliseconds.
        metricsToStore.put(operationName + Postfix.variance, variance / (1000d * 1000d * 1000d * 1000d) + "");

        //Calculate total report
        ops = 0;
        time = System.currentTimeMillis();
        // Lifetime rate and average use the counters that are never reset, measured from the first
        // execution.
        if (time - firstExecutionTimeStamp > 0){
            ops = totalExecs / ((time - firstExecutionTimeStamp) / 1000f);
        }
        averageExecutionTime = totalExecs > 0 ? totalTimeSum / totalExecs : 0;

        report =
                "[" + operationName + "]: total time " + (time - firstExecutionTimeStamp) + "ms, "+
                        "executions = " + totalExecs + ", " +
                        "ops = " + ops + ", " +
                        "average response time = " + averageExecutionTime / (1000f * 1000f) +"ms.\n";

        log.info(report);
    }
}
