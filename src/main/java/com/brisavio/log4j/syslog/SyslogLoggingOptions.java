/*
 * Declares three syslog option constants: server, facility and tenants.
 */
package com.brisavio.log4j.syslog;

public enum SyslogLoggingOptions {
    SYSLOG_SERVER,
    SYSLOG_FACILITY,
    SYSLOG_TENANTS
}
