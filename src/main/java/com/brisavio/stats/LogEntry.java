/*
 * Defines the callback that an accumulated entry receives with each timed execution.
 */
package com.brisavio.stats;

public interface LogEntry {
    public void execute(long operationExecTime);
}
