/*
 * Routes per-tenant monitoring messages to syslog servers. addSyslogAppender checks a host and
 * facility name, attaches a new rate-limited syslog appender to a log4j logger named after the
 * host, and stores that logger under the tenant id. log looks up the tenant's logger and writes
 * the event's syslog string at INFO. The tenant-to-logger map is the only state that registration,
 * logging and removal share.
 */
package com.brisavio.log4j.syslog;

import com.brisavio.logging.MonitoringContext;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Service that sends tenant logs to syslog servers
 */
public class SyslogLoggingService {

    static Logger logger = LogManager.getLogger(SyslogLoggingService.class);
    String LOG_LEVEL = "INFO";

    /**
     * Map stores (TenantId, SysLogLogger) pairs.
     */
    private ConcurrentHashMap<String, Logger> systemLoggers = new ConcurrentHashMap<>();

    /**
     * A null facility, a facility name that getFacility rejects by throwing or by returning -1, or
     * a null host name leaves the tenant unregistered with only a warning.
     */
    public void addSyslogAppender(String hostName, String syslogFacility, String tenant){
        int syslogFacilityInt;
        try {
            if (syslogFacility == null) {
                logger.warn("Syslog logging system is not configured," + "facility isn't set");
                return;
            }
            syslogFacilityInt = SyslogLoggingAppender.getFacility(syslogFacility);
        }catch (Exception e){
            logger.warn(String.format("Syslog logging system is not configured, hostName - %s, facility - %s ", hostName , syslogFacility));
            return;
        }
        if(hostName == null || syslogFacilityInt == -1){
            logger.warn(String.format("Syslog logging system is not configured, hostName - %s, facility - %s ", hostName , syslogFacility));
            return;
        }
        SyslogLoggingAppender syslogAppender = new SyslogLoggingAppender(hostName,syslogFacilityInt);
        Logger rootLogger = LogManager.getRootLogger();
        // The logger is keyed by host name, so tenants on the same host share one logger, and each
        // new registration replaces that logger's syslog appender.
        Logger targetLogger = rootLogger.getLoggerRepository().getLogger(hostName);
        modifyLogger(targetLogger,syslogAppender,LOG_LEVEL);

        systemLoggers.put(tenant , targetLogger);
    }

    private void modifyLogger(Logger logger, SyslogLoggingAppender appender, String level) {
        if (logger.getAllAppenders() != null) {
            Enumeration appenders = logger.getAllAppenders();
            while (appenders.hasMoreElements()) {
                Appender next = (Appender)appenders.nextElement();
                //Check that if we already set SyslogLoggingAppender to logger we need to unset it
                if (next instanceof SyslogLoggingAppender) {
                    // Earlier syslog appenders are detached and closed so messages go out once,
                    // through the new appender.
                    logger.removeAppender(next);
                    next.close();
                }
            }
            if (level != null) {
                // With LOG_LEVEL set to INFO, the info calls in log pass this level.
                logger.setLevel(Level.toLevel(level));
            }
            logger.addAppender(appender);
        } else {
            logger.addAppender(appender);
        }
    }

    /**
     * Logs message to SysLog Logging Server, current format is loggingEvent.toSyslogString()
     * @param loggingEvent
     */
    public void log(MonitoringContext loggingEvent) {
        if (loggingEvent.getTenantId() == null)
            return;

        // Tenants with no registered logger are skipped without any message.
        Logger logger = systemLoggers.get(loggingEvent.getTenantId());
        if (logger != null){
            logger.info(loggingEvent.toSyslogString());
        }
    }

    public void remove(String tenantId) {
        // Only the mapping is dropped; the host-named logger keeps its appender.
        systemLoggers.remove(tenantId);
    }
}
