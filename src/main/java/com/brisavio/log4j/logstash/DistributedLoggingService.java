/*
 * Attaches the Logstash and fluentd appenders to the root logger or a configured category, each
 * only if its constructor left it open, and sets that logger's level. Running initialize again
 * builds fresh appenders that replace the earlier ones of the same kind.
 */
package com.brisavio.log4j.logstash;

import com.google.common.base.Strings;
import com.brisavio.log4j.fluentd.FluentdLoggingAppender;

import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DistributedLoggingService {
	
	@SuppressWarnings("unused")
	static Logger logger = LogManager.getLogger(DistributedLoggingService.class);
	private static final String DEFAULT_LEVEL = Level.DEBUG.toString();
	private Configuration configuration;
	private DistributedLoggingInfoProvider provider;
	private boolean enabled = false;
	
	
	public DistributedLoggingService(Configuration configuration,
			DistributedLoggingInfoProvider provider) {
		this.configuration = configuration;
		this.provider = provider;
		initialize();
	}

	/**
	 * Stores the new level in the configuration and re-runs the whole setup, so both appenders are
	 * rebuilt along with the level change.
	 */
	public void resetLevels(String level)  {
		configuration.setProperty(DistributedLoggingOptions.DISTRIBUTED_LOG_LEVEL.name(), level);
		initialize();
	}

	public void initialize() {
		
		if (configuration == null) {
			return;
		}
		
		// The level defaults to DEBUG; an empty or missing category targets the root logger.
		String level = configuration.getString(DistributedLoggingOptions.DISTRIBUTED_LOG_LEVEL.name(), DEFAULT_LEVEL);

		String category = configuration.getString(DistributedLoggingOptions.DISTRIBUTED_LOG_ROOT_CATEGORY.name());
		
		LogstashLoggingAppender logstashLoggingAppender = new LogstashLoggingAppender(configuration, provider);
		
		FluentdLoggingAppender fluentdLoggingAppender = new FluentdLoggingAppender(configuration, provider);
		
		Logger root = LogManager.getRootLogger();
		Logger logger = Strings.isNullOrEmpty(category) ? root : root.getLoggerRepository().getLogger(category);

		// enabled becomes true if either appender opened, and a later run never sets it back to
		// false.
		if (!logstashLoggingAppender.isClosed()) {
			modifyLogger(logger, logstashLoggingAppender, level);
			this.enabled = true;
		}
		
		if (!fluentdLoggingAppender.isClosed()) {
			modifyLogger(logger, fluentdLoggingAppender, level);
			this.enabled = true;
		}
	}

	// replaces the distributed appenders of the given one's kind on the logger with it and sets the level
	private void modifyLogger(Logger targetedLogger, AppenderSkeleton appender, 
			String level) {
		
		Enumeration<?> it = targetedLogger.getAllAppenders();
		
		// On a null enumeration the method returns before setting the level or adding the
		// appender.
		if (it == null) {
			return;
		}
		
		// copy first: removing appenders while walking the live enumeration would skip entries
		for (Object element : Collections.list(it)) {
			Appender appenderInstance = (Appender)element;
			
			if(appenderInstance instanceof LogstashLoggingAppender && appender instanceof LogstashLoggingAppender) {
				targetedLogger.removeAppender(appenderInstance);
				appenderInstance.close();
			}
			
			// not closed: the new appender shares the FluentLogger that fluent-logger caches per host and tag
			if(appenderInstance instanceof FluentdLoggingAppender && appender instanceof FluentdLoggingAppender) {
				targetedLogger.removeAppender(appenderInstance);
			}
		}
		
		// Level.toLevel falls back to DEBUG for a name it does not know.
		if (level != null) {
			targetedLogger.setLevel(Level.toLevel(level));
		}
		
		// Added after the removals, so the logger ends up with this appender as the only one of
		// its kind.
		targetedLogger.addAppender(appender);
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
}
