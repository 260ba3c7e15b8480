/*
 * Wraps a log4j AsyncAppender around a SocketAppender that sends events to an aggregator whose
 * host, port and per-second message limit come from a Configuration. The constructor creates the
 * socket appender and a rate limiter only when both host and port are set; otherwise neither is
 * created and the appender stays closed. Each event passes through the rate limiter before it is
 * queued, and the provider then clears its extra MDC context.
 */
package com.brisavio.log4j.logstash;

import java.util.Stack;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.MDC;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

public class LogstashLoggingAppender extends AsyncAppender {
	private final DistributedLoggingInfoProvider loggingInfoProvider;
	private final int messagesLimit;
	private static final int DEFAULT_MAX_MESSAGES_PER_SECOND = 500;

	private Stack<Long> times = new Stack<Long>();
	private SocketAppender socketAppender;
	private int port;
	private String host;
	private volatile boolean isClosed = true;
	private volatile boolean specialMessageSent = false;

	private DistributedLoggingRateLimiter rateLimiter;


	public LogstashLoggingAppender(Configuration configuration,
            DistributedLoggingInfoProvider loggingInfoProvider) {
		this.host = configuration.getString(LogstashLoggingOptions.DISTRIBUTED_LOG_AGGREGATOR_SERVER.name());
		// A default of -1 marks a missing port, so an absent key leaves the appender unconfigured.
		this.port = configuration.getInt(LogstashLoggingOptions.DISTRIBUTED_LOG_AGGREGATOR_PORT.name(), -1);
		this.messagesLimit = configuration.getInt(LogstashLoggingOptions.DISTRIBUTED_LOG_MESSAGES_LIMIT.name(), LogstashLoggingAppender.DEFAULT_MAX_MESSAGES_PER_SECOND);
        this.loggingInfoProvider = loggingInfoProvider;
		
		// Returning early leaves isClosed true, so a later close() does nothing.
		if (host == null || port == -1) {
		    return;
		}

	    socketAppender = new SocketAppender(host, port);

		super.addAppender(socketAppender);
		// When the 1024-event buffer fills, events are discarded rather than stalling the caller.
		super.setBlocking(false);
		super.setBufferSize(1024);
		rateLimiter = new DistributedLoggingRateLimiter(messagesLimit, loggingInfoProvider);

       isClosed = false;
	}

	@Override
	public void close() {
		// The check is repeated under the lock so only one caller closes both appenders; the
		// finally block marks the appender closed even if a close throws.
		try {
		    if (!isClosed) {
		        synchronized (this) {
		        	if (!isClosed) {
						super.close();
						socketAppender.close();
		        	}
		        }
		    }
		}
		finally {
			isClosed = true;
		}
	}

	@Override
	public void doAppend(LoggingEvent event) {
		// A null result means the limiter dropped the event; otherwise the returned, possibly
		// adjusted, event is queued.
		LoggingEvent actualEvent = rateLimiter.checkLimitAndAdjustEvent(event);
		
	    if (actualEvent != null) {
	         super.doAppend(actualEvent);

	        if (loggingInfoProvider != null) {            
	            loggingInfoProvider.cleanAddtionalInfo(MDC.getContext());
	        }
	    }
	}

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      LogstashLoggingAppender that = (LogstashLoggingAppender) o;

      if (loggingInfoProvider != null ? !loggingInfoProvider.equals(that.loggingInfoProvider) : that.loggingInfoProvider != null) return false;

      // Equal appenders have equal providers, so hashCode can use the provider alone while equals
      // also compares the socket's port and remote host.
      if (this.socketAppender.getPort() != that.socketAppender.getPort()) return false;

      if (!this.socketAppender.getRemoteHost().equals(that.socketAppender.getRemoteHost())) return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      return loggingInfoProvider != null ? loggingInfoProvider.hashCode() : 0;
   }

    public boolean isClosed() {
        return isClosed;
    }
}
