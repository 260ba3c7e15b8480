/*
 * Declares three constants named for a Fluentd aggregator's server, port and message limit.
 */
package com.brisavio.log4j.fluentd;

public enum FluentdLoggingOptions {
	FLUENTD_LOG_AGGREGATOR_SERVER,
	FLUENTD_LOG_AGGREGATOR_PORT,
	FLUENTD_LOG_MESSAGES_LIMIT;
}
