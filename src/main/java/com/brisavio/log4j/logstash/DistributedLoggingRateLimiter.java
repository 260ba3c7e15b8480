/*
 * Caps how many events pass per second using a sliding window of pass times, and swaps the first
 * event over the cap for one ERROR notice before dropping the rest. Events that pass also let the
 * info provider add data to the thread's MDC.
 */
package com.brisavio.log4j.logstash;

import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;

public class DistributedLoggingRateLimiter {
    private final int messagesLimit;

    private Stack<Long> times = new Stack<Long>();
    private volatile boolean specialMessageSent = false;
    DistributedLoggingInfoProvider loggingInfoProvider;

    public DistributedLoggingRateLimiter(int messagesLimit,
                                         DistributedLoggingInfoProvider loggingInfoProvider) {
        this.messagesLimit = messagesLimit;
        this.loggingInfoProvider = loggingInfoProvider;
    }

    public LoggingEvent checkLimitAndAdjustEvent(LoggingEvent oldEvent) {
        if (messagesLimit > 0) {
            long time = System.currentTimeMillis();
            // the oldest timestamps are at the bottom of the stack
            Long t = times.empty() ? null : times.firstElement();

            // Drops times more than 1000 ms before now; example with a limit of 2: events at 0 and
            // 100 pass, at 200 the notice goes out, at 300 nothing, and at 1050 the time 0 is
            // gone, so the event passes and the notice flag resets.
            while(t != null && t < time - 1000) {
                times.remove(0);
                t = times.empty() ? null : times.firstElement();
            }

            if (times.size() >= messagesLimit) {
                if (!specialMessageSent) {
                    LoggingEvent specialEvent = new LoggingEvent(oldEvent.getFQNOfLoggerClass(), oldEvent.getLogger(),
                            oldEvent.getTimeStamp(), Level.ERROR, String.format("Too many log messages, limit of %s messages per second reached",
                            messagesLimit), oldEvent.getThreadName(), null, null, null, null);
                    specialMessageSent = true;
                    return specialEvent;
                }
                else {
                    return null;
                }
            }
            else {
                times.push(time);
                specialMessageSent = false;
            }
        }

        if (loggingInfoProvider != null) {
            // A placeholder entry makes log4j create this thread's MDC table so the provider gets
            // a non-null one; it is removed right after the fill.
            if (MDC.getContext() == null) {
                MDC.put("DistributedLoggingAppender", "");
            }

            loggingInfoProvider.fillAddtionalInfo(MDC.getContext());
            MDC.remove("DistributedLoggingAppender");
        }

        return oldEvent;
    }
}
