package com.brisavio.log4j.logstash;

import java.util.Hashtable;

public interface DistributedLoggingInfoProvider {
    /**
     * Appender will call fillAddtionalInfo method for every new log records
     * After record is sent logging info provider have to clean additional information from MDC
     */
    public void fillAddtionalInfo(Hashtable<String, String> logInfo);
    
    /**
     * Appender will call cleanAddtionalInfo method after any log record is sent
     */
    public void cleanAddtionalInfo(Hashtable<String, String> logInfo);
}
