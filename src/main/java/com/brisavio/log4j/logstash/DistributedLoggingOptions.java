/*
 * Declares three constants named for a distributed log level, root category and service.
 */
package com.brisavio.log4j.logstash;

public enum DistributedLoggingOptions {
	 DISTRIBUTED_LOG_LEVEL,
	 DISTRIBUTED_LOG_ROOT_CATEGORY,
	 DISTRIBUTED_LOG_SERVICE;
}
