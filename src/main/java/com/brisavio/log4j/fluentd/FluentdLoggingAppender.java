/*
 * Ships log4j events to a fluentd aggregator as structured maps. The constructor reads host, port,
 * service name and message limit from the Configuration, builds the rate limiter, connects through
 * activateOptions, records the local address, and only then marks the appender open; with no host
 * it stops early and stays closed. Each append passes the event through the rate limiter, builds a
 * nested record with level, location, instance and MDC data, and sends it under a tag chosen by
 * level. The open flag and the FluentLogger are what the service and close use to decide what to
 * attach or shut down.
 */
package com.brisavio.log4j.fluentd;

import com.brisavio.log4j.logstash.DistributedLoggingInfoProvider;
import com.brisavio.log4j.logstash.DistributedLoggingOptions;
import com.brisavio.log4j.logstash.DistributedLoggingRateLimiter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.MDC;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.fluentd.logger.FluentLogger;
import org.fluentd.logger.sender.ConstantDelayReconnector;
import org.fluentd.logger.sender.ExponentialDelayReconnector;
import org.fluentd.logger.sender.Reconnector;

public class FluentdLoggingAppender extends AsyncAppender {
    private final DistributedLoggingInfoProvider loggingInfoProvider;
    private final int messagesLimit;
    private FluentLogger fluentLogger;
    /**
     * Used as the per-second cap when the configuration gives no messages limit; the rate limiter
     * turns limiting off for a limit of zero or below.
     */
    private static final int DEFAULT_MAX_MESSAGES_PER_SECOND = 500;

    private String mdcKeys = ""; 
    private String serviceName = "noNameService";
    private String instanceType = "aws_ec2_instance";
    
    private String host;
    private int port;
    private int timeout = 15000;
    private int bufferCapacity = 1048576; //1MB
    
    private boolean useConstantDelayReconnector = false;
    
    private DistributedLoggingRateLimiter rateLimiter;
    
    /**
     * Starts true and becomes false only at the end of a constructor that found a host, so callers
     * can tell whether setup ran; close sets it back to true.
     */
    private volatile boolean isClosed = true;

    /**
     * Filled once in the constructor and put into each record by reference, so later changes to
     * this map show up in records sent afterwards.
     */
    Map<String, String> instanceInfo = new HashMap<String, String>();
    
    Map<String, String> serviceContextData = new HashMap<String, String>();
    
    public FluentdLoggingAppender(Configuration configuration, DistributedLoggingInfoProvider loggingInfoProvider) {
        this.host = configuration.getString(FluentdLoggingOptions.FLUENTD_LOG_AGGREGATOR_SERVER.name());
        this.port = configuration.getInt(FluentdLoggingOptions.FLUENTD_LOG_AGGREGATOR_PORT.name(), 24224);
        this.serviceName = configuration.getString(DistributedLoggingOptions.DISTRIBUTED_LOG_SERVICE.name(), "NoNameService");
        
        this.loggingInfoProvider = loggingInfoProvider;
        this.messagesLimit = configuration.getInt(FluentdLoggingOptions.FLUENTD_LOG_MESSAGES_LIMIT.name(), FluentdLoggingAppender.DEFAULT_MAX_MESSAGES_PER_SECOND);
        
        // Without a host nothing is connected: rateLimiter and fluentLogger stay null and the
        // appender stays closed, so append returns at its first check.
        if (this.host == null) {
            return;
        }
        
        rateLimiter = new DistributedLoggingRateLimiter(messagesLimit, loggingInfoProvider);

        // Runs with the field values at this point, so the 15000 ms timeout, the 1 MB buffer and
        // the exponential reconnector are used; setters called later only take effect if
        // activateOptions is called again.
        this.activateOptions();

        try {
            InetAddress inetAddr = InetAddress.getLocalHost();
            instanceInfo.put("instanceIp", inetAddr.getHostAddress());

            instanceInfo.put("instanceName", inetAddr.getHostName());
        }
        catch(UnknownHostException e) {
            // A failed lookup leaves instanceInfo empty but does not stop setup.
            LogLog.warn("FluentdLoggingAppender cannot get current hostname");
        }

        serviceContextData.put("service", serviceName);
        serviceContextData.put("resourceType", instanceType);

        isClosed = false;
    }

    @Override
    public void activateOptions() {
        Reconnector reconnector = null;
        if (useConstantDelayReconnector) {
            reconnector = new ConstantDelayReconnector();
        }
        else {
            reconnector = new ExponentialDelayReconnector();
        }

        // make FluentLogger use the managed sender
        System.setProperty("fluentd.logger.sender.class", ManagedRawSocketSender.class.getName());
        // The sender property set above is JVM-wide and has to be in place before getLogger
        // creates the sender.
        try {
            fluentLogger = FluentLogger.getLogger(serviceName, host, port, timeout, bufferCapacity, reconnector);
            LogLog.warn("FluentdLoggingAppender connected to fluentd! (host=" + host + ", port=" + port + ",timeout=" + timeout + ",bufferCapacity=" + bufferCapacity + ",serviceName=" + serviceName + ")");
        }
        catch (Exception e) {
            LogLog.warn("FluentdLoggingAppender NOT connected to fluentd! (host=" + host + ", port=" + port + ",timeout=" + timeout + ",bufferCapacity=" + bufferCapacity + ",serviceName=" + serviceName + ")");
            // A failed connect leaves fluentLogger null, which makes append drop every event,
            // while the constructor still goes on to mark the appender open.
            fluentLogger = null;
        }
    }

    @Override
    public void append(LoggingEvent event) {
        if (fluentLogger == null) {
            LogLog.debug("FluentdLoggingAppender has no fluentLogger. Please check your configuration and/or logs for errors!");
            return;
        }

        // The threshold is checked before the rate limiter so that filtered events do not use up
        // the per-second quota.
        if (!this.isAsSevereAsThreshold(event.getLevel())) {
            return;
        }

        // Null means the limit is reached and the over-limit notice was already sent; the first
        // event over the limit comes back as a replacement ERROR event; otherwise the same event
        // returns after the provider has filled the MDC.
        LoggingEvent actualEvent = rateLimiter.checkLimitAndAdjustEvent(event);
        if (actualEvent == null) {
            return;
        }

        Map<String, Object> data = new HashMap<String, Object>();

        String level = actualEvent.getLevel().toString();
        LocationInfo locationInfo = actualEvent.getLocationInformation();

        //NOTE: errors = log.error and log.fatal
        //      log = everything else
        String tag = "log";
        // Example: a WARN event goes out under tag log, an ERROR or FATAL one under errors; the
        // level string is stored twice, as level and as severity.
        if (level.equals("ERROR") || level.equals("FATAL")) {
            tag = "errors";
        }

        data.put("message", actualEvent.getMessage());
        data.put("loggerClass", actualEvent.getFQNOfLoggerClass());
        data.put("service", serviceName);
        data.put("level", level);
        data.put("severity", level);
        data.put("logger", actualEvent.getLoggerName());
        data.put("threadName", actualEvent.getThreadName());
        data.put("type", instanceType);

        if (actualEvent.getThrowableStrRep() != null) {
            data.put("throwableInformation", actualEvent.getThrowableStrRep());
        }

        if (actualEvent.getNDC() != null) {
            data.put("NDC", actualEvent.getNDC());
        }

        data.put("serviceContext", serviceContextData);

        Map<String, Object> context = new HashMap<String, Object>();
        Map<String, Object> reportLocation = new HashMap<String, Object>();
        reportLocation.put("filePath", locationInfo.getFileName());
        reportLocation.put("className", locationInfo.getClassName());
        reportLocation.put("functionName", locationInfo.getMethodName());
        reportLocation.put("lineNumber", Integer.valueOf(locationInfo.getLineNumber()));
        context.put("reportLocation", reportLocation);

        data.put("context", context);

        data.put("instanceInfo", instanceInfo);
        
        // MDC entries go in last, so an MDC key such as message or service overwrites the field
        // set above.
        Hashtable mdc = MDC.getContext(); 
        if(mdc != null) { 
        	data.putAll(mdc);//add MDC entries to the data-map
        }
        
        //logging
        fluentLogger.log(tag, data);

        if (loggingInfoProvider != null) {
            // Pairs with fillAddtionalInfo in the rate limiter, letting the provider remove what
            // it added to this thread's MDC once the record is sent.
            loggingInfoProvider.cleanAddtionalInfo(MDC.getContext());
        }
    }

    @Override
    public void close() {
        // Only an open appender with a logger flushes and closes it, so a second close skips this
        // part; super.close still runs on each call.
        if (fluentLogger != null && !isClosed) {
            fluentLogger.flush();
            fluentLogger.close();
        }
        super.close();
        isClosed = true;
    }

    @Override
    public boolean requiresLayout() {
        // Records are built from the event's own fields, so no layout is used.
        return false;
    }

    public DistributedLoggingInfoProvider getLoggingInfoProvider() {
        return loggingInfoProvider;
    }

    public int getMessagesLimit() {
        return messagesLimit;
    }

    public FluentLogger getFluentLogger() {
        return fluentLogger;
    }

    public void setFluentLogger(FluentLogger fluentLogger) {
        this.fluentLogger = fluentLogger;
    }

    public static int getDefaultMaxMessagesPerSecond() {
        return DEFAULT_MAX_MESSAGES_PER_SECOND;
    }

    public String getMdcKeys() {
        return mdcKeys;
    }

    public void setMdcKeys(String mdcKeys) {
        this.mdcKeys = mdcKeys;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getBufferCapacity() {
        return bufferCapacity;
    }

    public void setBufferCapacity(int bufferCapacity) {
        this.bufferCapacity = bufferCapacity;
    }

    public boolean isUseConstantDelayReconnector() {
        return useConstantDelayReconnector;
    }

    public void setUseConstantDelayReconnector(boolean useConstantDelayReconnector) {
        this.useConstantDelayReconnector = useConstantDelayReconnector;
    }

    public DistributedLoggingRateLimiter getRateLimiter() {
        return rateLimiter;
    }

    public void setRateLimiter(DistributedLoggingRateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
    }

    public Map<String, String> getInstanceInfo() {
        return instanceInfo;
    }

    public void setInstanceInfo(Map<String, String> instanceInfo) {
        this.instanceInfo = instanceInfo;
    }
}
