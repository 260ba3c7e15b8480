package com.brisavio.log4j.syslog;

import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Syslog appender that caps output at MAX_MESSAGES_PER_SECOND events in any sliding one-second
 * window and drops the rest.
 */
public class SyslogLoggingAppender extends SyslogAppender {

    /**
     * Create syslog appender
     * @param SysLogServerHostName
     * @param facility
     */
    public SyslogLoggingAppender(String SysLogServerHostName, int facility){
        super(new PatternLayout(), SysLogServerHostName, facility);
    }

    /**
     * Times in ms of accepted events, oldest at index 0 because push appends to the end; never
     * holds more than MAX_MESSAGES_PER_SECOND entries.
     */
    private Stack<Long> times = new Stack<>();
    private volatile boolean specialMessageSent = false;
    private static final int MAX_MESSAGES_PER_SECOND = 500;

    @Override
    public void doAppend(LoggingEvent event) {
        long time =  System.currentTimeMillis();
        // drop timestamps older than one second, oldest first
        Long firstTime = times.empty() ? null : times.firstElement();

        // Strict comparison: at time 5000, entries up to 3999 are dropped and 4000 still counts.
        while (firstTime != null && firstTime < time - 1000){
            times.remove(0);
            firstTime = times.empty() ? null : times.firstElement();
        }

        // Dropped events are not recorded, so a burst does not extend its own block.
        if (times.size() >= MAX_MESSAGES_PER_SECOND){
            // Only one ERROR notice per saturated stretch, and it is not counted in times.
            if (!specialMessageSent){
                LoggingEvent specialEvent = new LoggingEvent(
                        event.getFQNOfLoggerClass(), //final String fqnOfCategoryClass,
                        event.getLogger(),//final Category logger,
                        event.getTimeStamp(), //final long when,
                        Level.ERROR, //final org.apache.log4j.Level level,
                        "Too many sysLog messages, limit of "+ MAX_MESSAGES_PER_SECOND + " messages per second reached", //final Object message, //Should be string
                        event.getThreadName(), //final String threadName,
                        null, //final ThrowableInformation throwable,
                        null, //final String ndc,
                        null, //final LocationInfo info,
                        null //final java.util.Map properties
                );

                super.doAppend(specialEvent);
                specialMessageSent = true;
            }
            return;
        }

        times.push(time);
        // Cleared on each accepted event so the next saturation sends its own notice.
        specialMessageSent = false;
        super.doAppend(event);
    }
}
