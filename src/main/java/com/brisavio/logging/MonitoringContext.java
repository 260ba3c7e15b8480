package com.brisavio.logging;

/**
 * Event of a tenant that is sent to the tenant's syslog server
 */
public class MonitoringContext {

    private final String tenantId;
    private final String message;

    public MonitoringContext(String tenantId, String message) {
        this.tenantId = tenantId;
        this.message = message;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String toSyslogString() {
        return "tenant=" + tenantId + " " + message;
    }
}
