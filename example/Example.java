/*
 * Sets up log4j from in-code properties so that a custom appender writes under a fresh temp
 * directory, then logs three orders through loggers named after each tenant. Each order's duration
 * is also recorded in a StatisticsCollector backed by MapStatisticsStorage. After collector.flush,
 * the code prints acme_app.log and globex_app.log from that directory. The same storage instance
 * then feeds a StatisticsRetriever, which prints the available metrics and an HTML table for
 * placeOrder.
 */
import com.brisavio.stats.DefaultStatsLogger;
import com.brisavio.stats.StatisticsCollector;
import com.brisavio.stats.storage.StatisticsRetriever;
import com.brisavio.stats.storage.StatisticsStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Writes per-tenant log files with DynamicNameRollingFileAppender, collects operation statistics
 * with StatisticsCollector and reads them back with StatisticsRetriever as HTML.
 */
public class Example {

    /** The caller's own statistics storage: a map from minute to metrics. */
    static class MapStatisticsStorage implements StatisticsStorage {
        /**
         * Keyed by time. saveStatistics stores a copy of the values, so later edits to the
         * caller's map do not change what was saved.
         */
        final Map<Long, Map<String, String>> stored = new ConcurrentHashMap<>();

        @Override
        public void saveStatistics(long time, Map<String, String> values) {
            stored.put(time, new HashMap<>(values));
        }

        @Override
        public Map<Long, Map<String, String>> getStatistics(List<Long> times, List<String> metrics) {
            Map<Long, Map<String, String>> result = new HashMap<>();
            for (Long time : times) {
                // A requested time with nothing stored is skipped, so the result can hold fewer
                // entries than the times list.
                Map<String, String> values = stored.get(time);
                if (values != null) {
                    Map<String, String> selected = new HashMap<>(values);
                    // A null metrics list keeps every metric. Otherwise retainAll trims only the
                    // copy's keys and leaves the stored map intact.
                    if (metrics != null) {
                        selected.keySet().retainAll(metrics);
                    }
                    result.put(time, selected);
                }
            }
            return result;
        }
    }

    public static void main(String[] args) throws Exception {
        File logDir = Files.createTempDirectory("brisavio-example").toFile();
        Properties config = new Properties();
        config.setProperty("log4j.rootLogger", "INFO, tenants");
        config.setProperty("log4j.appender.tenants", "com.brisavio.log4j.DynamicNameRollingFileAppender");
        config.setProperty("log4j.appender.tenants.BaseDir", logDir.getPath());
        config.setProperty("log4j.appender.tenants.File", "app.log");
        config.setProperty("log4j.appender.tenants.layout", "org.apache.log4j.PatternLayout");
        config.setProperty("log4j.appender.tenants.layout.ConversionPattern", "%p %m%n");
        // Loggers under com.brisavio only pass WARN and above, so their INFO messages are kept out
        // of the tenant files.
        config.setProperty("log4j.logger.com.brisavio", "WARN");
        PropertyConfigurator.configure(config);

        MapStatisticsStorage storage = new MapStatisticsStorage();
        StatisticsCollector collector = new StatisticsCollector(new DefaultStatsLogger(storage));
        // Each row is a tenant and a duration in nanoseconds. acme appears twice and globex once,
        // and all three durations are logged under the single operation placeOrder.
        String[][] orders = {{"acme", "3000000"}, {"globex", "5000000"}, {"acme", "1000000"}};
        for (String[] order : orders) {
            Logger.getLogger("orders__" + order[0]).info("order placed in " + order[1] + " ns");
            collector.logOperation("placeOrder", Long.parseLong(order[1]));
        }
        // Runs once after every operation is logged and before the files and storage are read
        // back.
        collector.flush();

        for (String name : new String[] {"acme_app.log", "globex_app.log"}) {
            System.out.println(name + ":");
            for (String line : Files.readAllLines(new File(logDir, name).toPath())) {
                System.out.println("  " + line);
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("time", "HOUR");
        StatisticsRetriever retriever = new StatisticsRetriever(storage);
        System.out.println("metrics: " + retriever.getAvailableMetrics(params));
        // Asks only for the placeOrder metric and passes the stored values through the HTML result
        // type.
        System.out.println(retriever.getStatistics(params, Arrays.asList("placeOrder"), StatisticsRetriever.ResultType.HTML));
    }
}
