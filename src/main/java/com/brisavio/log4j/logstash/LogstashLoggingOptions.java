package com.brisavio.log4j.logstash;

/**
 * The name() strings of these constants are the Configuration keys the appender reads.
 */
public enum LogstashLoggingOptions {
	DISTRIBUTED_LOG_AGGREGATOR_SERVER,
	DISTRIBUTED_LOG_AGGREGATOR_PORT,
	DISTRIBUTED_LOG_MESSAGES_LIMIT;
}
