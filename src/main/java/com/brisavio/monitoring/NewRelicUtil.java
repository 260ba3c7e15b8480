package com.brisavio.monitoring;

import com.newrelic.api.agent.DatastoreParameters;
import com.newrelic.api.agent.DestinationType;
import com.newrelic.api.agent.ExternalParameters;
import com.newrelic.api.agent.GenericParameters;
import com.newrelic.api.agent.HeaderType;
import com.newrelic.api.agent.InboundHeaders;
import com.newrelic.api.agent.MessageConsumeParameters;
import com.newrelic.api.agent.MessageProduceParameters;
import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.OutboundHeaders;
import com.newrelic.api.agent.Segment;
import com.newrelic.api.agent.TracedMethod;
import com.newrelic.api.agent.Transaction;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Wrapper over the New Relic agent. Every call is a no-op unless enabled, and any agent exception
 * is logged and swallowed, then all calls are skipped for one minute.
 */
public class NewRelicUtil {

    protected static final Logger logger = LogManager.getLogger(NewRelicUtil.class);
    /**
     * Decided once at class load; nothing sets it to true later.
     */
    private static volatile boolean isNewRelicEnabled = false;
    /**
     * Time in ms of the last agent failure, -1 meaning none. Shared by all methods, so a failure
     * in one pauses every call.
     */
    private static volatile long lastErrorTime = -1;

    static
    {
        // A failure while probing the agent leaves New Relic disabled instead of failing class
        // initialization.
        try {
            // New Relic is enabled only if the property is set and the agent is initialized and configured.
            if (System.getProperty("NEW_RELIC_ENABLED") != null
                    && !System.getProperty("NEW_RELIC_ENABLED").equalsIgnoreCase("false")
                    && NewRelic.getAgent() != null
                    && NewRelic.getAgent().getConfig() != null)
            {
                isNewRelicEnabled = true;
            }
        } catch (Exception e) {
            logger.error("Error initialization New Relic ", e);
        }
    }

    /**
     * Start a New Relic segment; on error New Relic is switched off for a minute and a dummy segment is returned
     * @param segmentName
     * @return
     */
    public static Segment startSegment(String segmentName) {
        if(isNewRelicEnabled()) {
            try {
                // Callers get a Segment either way, so they can end it without checking whether
                // New Relic is on.
                return NewRelic.getAgent().getTransaction().startSegment(segmentName);
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }

        // Returned both when disabled and after a failure, so this method never returns null.
        return new DummySegment();
    }

    /**
     * Record an exception within application.
     * @param ex
     */
    public static void error(Exception ex) {
        if(isNewRelicEnabled()) {
            try {
                NewRelic.noticeError(ex);
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Record error within application with an empty map of custom parameters.
     * @param message
     */
    public static void error(String message) {
        if(isNewRelicEnabled()) {
            try {
                // An empty map is passed for the custom parameters instead of null.
                NewRelic.noticeError(message, Collections.emptyMap());
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Record an error within an application with the supplied error message and optional custom parameters.
     * @param message
     * @param parameters
     */
    public static void error(String message, Map<String, String> parameters) {
        if(isNewRelicEnabled()) {
            try {
                NewRelic.noticeError(message, parameters);
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Record a custom metric with a numeric value (or increment an existing metric).
     * @param metric
     * @param value
     */
    public static void recordMetric(String metric, float value){
        if(isNewRelicEnabled()) {
            try {
                NewRelic.recordMetric(metric, value);
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Record a custom metric with a response time value in milliseconds
     * @param metric
     * @param millisecondsTime
     */
    public static void recordResponseTimeMetric(String metric, long millisecondsTime){
        if(isNewRelicEnabled()) {
            try {
                NewRelic.recordResponseTimeMetric(metric, millisecondsTime);
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Set the name for the current transaction.
     * @param category
     * @param name
     */
    public static void setTransactionName(String category, String name) {
        if(isNewRelicEnabled()) {
            try {
                NewRelic.setTransactionName(category, name);
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Add a custom parameter/attribute to the environment data for the current transaction.
     * @param name
     * @param value
     */
    public static void addTransactionCustomAttribute(String name, String value) {
        if(isNewRelicEnabled()) {
            try {
                NewRelic.addCustomParameter(name, value);
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Record a datastore transaction, such as a database query.
     * @param dbName - base name like 'aerospike', 'postgresql', 'mysql', etc
     * @param tableName - collection name, table or set name
     * @param databaseName - database name
     * @param dbServer - hostname of database server
     * @param dbPort - port running database server
     * @param operationName - name of operation being performed e.g. select, put, update, etc
     */
    public static void logDatabaseTransaction(String dbName, String tableName, String databaseName, String dbServer, String dbPort, String operationName) {
        if(isNewRelicEnabled()) {
            try {
                TracedMethod tracedMethod = NewRelic.getAgent().getTracedMethod();
                tracedMethod.reportAsExternal(DatastoreParameters.product(dbName).collection(tableName).operation(operationName).instance(dbServer, dbPort).databaseName(databaseName).build());
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Record a generic external call.
     * @param library
     * @param uri
     * @param procedure
     */
    public static void logGenericExternalTransaction(String library, URI uri, String procedure) {
        if(isNewRelicEnabled()) {
            try {
                TracedMethod tracedMethod = NewRelic.getAgent().getTracedMethod();
                tracedMethod.reportAsExternal(GenericParameters.library(library).uri(uri).procedure(procedure).build());
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Record an external message produce call to a message broker.
     * @param library
     * @param destinationType
     * @param destinationName
     */
    public static void logEventProducingTransaction(String library, DestinationType destinationType, String destinationName) {
        if(isNewRelicEnabled()) {
            try {
                TracedMethod tracedMethod = NewRelic.getAgent().getTracedMethod();
                // setHeader discards its values, so no headers are added to outgoing messages.
                tracedMethod.reportAsExternal(MessageProduceParameters.library(library).destinationType(destinationType).destinationName(destinationName).outboundHeaders(new OutboundHeaders() {
                    @Override
                    public HeaderType getHeaderType() {
                        return HeaderType.MESSAGE;
                    }

                    @Override
                    public void setHeader(String name, String value) {
                    }
                }).build());
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Record an external message consume call to a message broker.
     * @param library
     * @param destinationType
     * @param destinationName
     */
    public static void logEventConsumingTransaction(String library, DestinationType destinationType, String destinationName) {
        if(isNewRelicEnabled()) {
            try {
                TracedMethod tracedMethod = NewRelic.getAgent().getTracedMethod();
                // getHeader always returns null, so no inbound header values are read from
                // consumed messages.
                tracedMethod.reportAsExternal(MessageConsumeParameters.library(library).destinationType(destinationType).destinationName(destinationName).inboundHeaders(new InboundHeaders() {
                    @Override
                    public HeaderType getHeaderType() {
                        return HeaderType.MESSAGE;
                    }

                    @Override
                    public String getHeader(String name) {
                        return null;
                    }
                }).build());
            } catch (Exception e) {
                logger.error("New Relic threw error ", e);
                lastErrorTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Check if new relic is turned on; after an error it stays switched off for 1 minute
     * @return true if new relic is on
     */
    public static boolean isNewRelicEnabled(){
        // Checked first so the error window is never consulted when New Relic is off.
        if(!isNewRelicEnabled){
            return false;
        }
        // Example: an error at 100000 makes every call return false until the clock passes 160000.
        // The first call after that logs, clears lastErrorTime and returns true.
        if(lastErrorTime > 0){
            // 1000 * 60 is 60000, computed in int without overflow and widened for the long
            // comparison.
            if(System.currentTimeMillis() - lastErrorTime > 1000 * 60){
                logger.warn("New Relic threw error and was switched off at " + new Date(lastErrorTime) + ". Trying to switch it back after 1 minute");
                lastErrorTime = -1;
            } else {
                return false;
            }
        }
        return isNewRelicEnabled;
    }

    //no-op segment used when New Relic is off or failed
    static class DummySegment implements Segment {

        @Override
        public void setMetricName(String... names) {

        }

        @Override
        public void reportAsExternal(ExternalParameters externalParameters) {

        }

        @Override
        public void addOutboundRequestHeaders(OutboundHeaders outboundHeaders) {

        }

        @Override
        public Transaction getTransaction() {
            // The dummy has no transaction, so callers of getTransaction must handle null.
            return null;
        }

        @Override
        public void ignore() {

        }

        @Override
        public void end() {

        }
    }
}
