/*
 * Answers statistics queries. The request parameters pick a TimeProcessing that gives the times to
 * read, StatisticsStorage supplies the values, and a ResultTypeStrategy renders them. Both kinds
 * of strategy are held in maps that the constructor fills and the register methods can overwrite.
 * getStatistics also expands bare metric names into their Record.Postfix variants and adds a
 * derived exectime value per metric before rendering.
 */
package com.brisavio.stats.storage;

import com.brisavio.stats.DefaultStatsLogger;
import com.brisavio.stats.Record;
import com.brisavio.stats.result.HTMLTypeStrategy;
import com.brisavio.stats.result.JSONConvertTypeStrategy;
import com.brisavio.stats.result.JSONTypeStrategy;
import com.brisavio.stats.result.ResultTypeStrategy;
import com.brisavio.stats.time.RangeTimeProcessing;
import com.brisavio.stats.time.TimeParams;
import com.brisavio.stats.time.TimePeriodProcessing;
import com.brisavio.stats.time.TimeProcessing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StatisticsRetriever {

    /**
     * These fields are public and not final, so reassigning them changes which names getStatistics
     * treats as special.
     */
    public static String CPU_METRIC_NAME = DefaultStatsLogger.CPU_METRIC_NAME;

    public static String MEMORY_METRIC_NAME = DefaultStatsLogger.MEMORY_METRIC_NAME;

    public static enum ResultType {
        JSON, HTML, JSON_CONVERT
    }

    public static enum InputTimeFormat {
        PERIOD, RANGE
    }


    /**
     * Only the RANGE and PERIOD entries are read, by processTimeParams.
     */
    private Map<InputTimeFormat, TimeProcessing> timeProcessingMap = new HashMap<InputTimeFormat, TimeProcessing>();

    private Map<ResultType, ResultTypeStrategy> resultTypeMap = new HashMap<ResultType, ResultTypeStrategy>();


    private final StatisticsStorage statisticsStorage;

    public StatisticsRetriever(StatisticsStorage statisticsStorage) {
        this.statisticsStorage = statisticsStorage;

        // These are the default registrations; a later register call with the same key replaces
        // them.
        registerInputTimeFormat(InputTimeFormat.PERIOD, new TimePeriodProcessing());
        registerInputTimeFormat(InputTimeFormat.RANGE, new RangeTimeProcessing());

        registerResultType(ResultType.HTML, new HTMLTypeStrategy());
        registerResultType(ResultType.JSON, new JSONTypeStrategy());
        registerResultType(ResultType.JSON_CONVERT, new JSONConvertTypeStrategy());
    }

    public void registerInputTimeFormat(InputTimeFormat inputTimeFormat, TimeProcessing timeProcessing) {
        // A null processor is ignored, so a registered processor can be replaced but not removed.
        if (timeProcessing != null) {
            timeProcessingMap.put(inputTimeFormat, timeProcessing);
        }
    }

    public void registerResultType(ResultType resultType,  ResultTypeStrategy resultTypeStrategy) {
        if (resultTypeStrategy != null) {
            resultTypeMap.put(resultType, resultTypeStrategy);
        }
    }

    private List<Long> processTimeParams(Map<String, String> params) {
        TimeProcessing timeProcessing;
        // The presence of startTime alone selects RANGE, whatever other keys are present;
        // otherwise PERIOD is used.
        if(params.containsKey(TimeParams.startTime.name())) {
            timeProcessing = timeProcessingMap.get(InputTimeFormat.RANGE);
        } else {
            timeProcessing = timeProcessingMap.get(InputTimeFormat.PERIOD);
        }

        return timeProcessing.getTimesToFetch(params);
    }

    /**
     * Returns metrics available for the provided time params
     *
     * @param params
     * @return
     */
    public Collection<String> getAvailableMetrics(Map<String, String> params) {
        List<Long> times = processTimeParams(params);

        // A null time list gives an empty result without touching storage; an empty list still
        // queries storage.
        return times != null ? getMetrics(times): Collections.<String>emptyList();
    }

    private Collection<String> getMetrics(List<Long> times) {
        // Passes null as the metric list; what storage returns for that is up to its
        // implementation.
        Map<Long, Map<String, String>> allStats = statisticsStorage.getStatistics(times, null);

        HashSet<String> result = new HashSet<String>();
        for (Map<String, String> value : allStats.values()) {
            for (String nextKey : value.keySet()) {
                // Stripping the postfix merges variants, so foo with the average postfix and foo
                // with the totalexec postfix add foo to the set only once.
                result.add(removePostfix(nextKey));

            }
        }

        ArrayList<String> finalResult = new ArrayList<String>(result);
        Collections.sort(finalResult);
        return finalResult;
    }

    private static String removePostfix(String nextKey) {
        String result = nextKey;
        for (Record.Postfix postfix : Record.Postfix.values()) {
            String postfixAsString = postfix.toString();
            // Only the first matching postfix in enum order is stripped; a key with no postfix is
            // returned unchanged.
            if (nextKey.endsWith(postfixAsString)) {
                result = nextKey.substring(0, nextKey.length() - postfixAsString.length());
                break;
            }
        }
        return result;
    }

    private boolean endsWithPostfix(String value) {
        boolean result = false;
        for (Record.Postfix postfix : Record.Postfix.values()) {
            if (value.endsWith(postfix.toString())) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * This method fetches the provided set of metrics in defined params
     *
     * @param params
     * @param metrics
     * @return
     */
    public String getStatistics(Map<String, String> params, List<String> metrics, ResultType returnResultType) {
        List<Long> times = processTimeParams(params);

        // When there are no times, the empty string is returned whatever result type was asked
        // for.
        if (times == null || times.isEmpty()) {
            return "";
        }

        // append correct metric postfix if it's missing in provided metrics + check of special metrics

        ArrayList<String> finalMetricsList = new ArrayList<String>();
        for (String nextMetric : metrics) {
            // CPU and memory names match case-insensitively and are requested in their canonical
            // form, with no postfix added.
            if (nextMetric.equalsIgnoreCase(CPU_METRIC_NAME)) {
                finalMetricsList.add(CPU_METRIC_NAME);
            } else if (nextMetric.equalsIgnoreCase(MEMORY_METRIC_NAME)) {
                finalMetricsList.add(MEMORY_METRIC_NAME);
            } else if (!endsWithPostfix(nextMetric)) {
                // A bare name is requested once per postfix, so with two postfixes foo becomes two
                // requested names.
                for (Record.Postfix postfix : Record.Postfix.values()) {
                    finalMetricsList.add(nextMetric + postfix.toString());
                }
            } else {
                finalMetricsList.add(nextMetric);
            }
        }

        Map<Long, Map<String, String>> statistics = statisticsStorage.getStatistics(times, finalMetricsList);

        //execution Time calculation
        propagateExecTime(statistics);

        // A result type with no registered strategy gives null instead of an exception.
        ResultTypeStrategy strategy = resultTypeMap.get(returnResultType);

        // return string
        return strategy != null ? strategy.processResult(statistics) : null;
    }

    private void propagateExecTime(Map<Long, Map<String, String>> statistics) {
        // Base metric names are gathered across all times so that every row is checked for each
        // metric seen anywhere.
        Set<String> metricsNames = statistics.values().stream().flatMap(x -> x.keySet().stream())
                .map(StatisticsRetriever::removePostfix)
                .collect(Collectors.toSet());

        for (Map.Entry<Long, Map<String, String>> entry : statistics.entrySet()) {
            Map<String, String> metricsWithValues = entry.getValue();
            for (String metricName : metricsNames) {

                String averageMetrixName = metricName + Record.Postfix.average.toString();
                String totalexecMetricsName = metricName + Record.Postfix.totalexec.toString();
                // exectime is added only when both the average and totalexec keys exist at that
                // time. It is their product, so 2.5 and 4 give "10.0".
                if (metricsWithValues.containsKey(averageMetrixName) && metricsWithValues.containsKey(totalexecMetricsName)) {
                    String averageAsString = metricsWithValues.get(averageMetrixName);
                    String totalExecAsString = metricsWithValues.get(totalexecMetricsName);
                    String execTimeValue = null;
                    // A null stored value leaves exectime as a null entry, while an unparsable
                    // value stores the string "null".
                    if(averageAsString != null && totalExecAsString != null) {
                        try {
                            Double average = Double.valueOf(averageAsString);
                            Double totalExec = Double.valueOf(totalExecAsString);
                            execTimeValue = String.valueOf(average * totalExec);
                        } catch (NumberFormatException e) {
                            execTimeValue = "null";
                        }
                    }
                    // This writes into the maps that storage returned, so those maps must be
                    // mutable.
                    metricsWithValues.put(metricName + ".exectime", execTimeValue);
                }
            }

        }

    }


    /**
     * Gives subclasses and classes in the same package access to the storage.
     */
    protected StatisticsStorage getStatisticsStorage() {
        return statisticsStorage;
    }


}
