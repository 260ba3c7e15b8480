/*
 * Snapshots every live thread through the platform ThreadMXBean and turns each one into nested
 * maps ready for JSON serialization. takeThreadDump walks the ThreadInfo array and, for each
 * thread, records its name and state, then any lock details and stack frames, all formatted by
 * buildStringFromStackTraceElement. Empty sections are left out, and every numbered list starts at
 * 1.
 */
package com.brisavio.utils;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread dump utility to get thread dump
 */
public class ThreadDumpUtility {

    /**
     * create a Map with key "threaddump" holding a LinkedHashMap - key "Thread-N", value containing key - value pairs for current thread details like threadinfo, lockinfo etc. For ObjectMapper
     * 
     * @return Map - Map for ObjectMapper, to print out as JSON format
     */
    public static Map<String, Object> takeThreadDump() {
        // Passing null makes the overload below create a new HashMap.
        return takeThreadDump(null);
    }

    public static Map<String, Object> takeThreadDump(Map<String, Object> mapToPopulate) {
        // Setting both flags to true requests locked monitors and ownable synchronizers, which
        // fill the lock sections below.
        ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        // A map supplied by the caller is filled in place and returned, and any existing
        // "threaddump" entry is replaced.
        Map<String, Object> threadDump = mapToPopulate == null ? new HashMap<String,Object>() : mapToPopulate;
        // Threads are keyed by position because thread names can repeat and would overwrite each
        // other.
        LinkedHashMap<String, Object> threads = new LinkedHashMap<String, Object>();
        int count = 1;
        for (ThreadInfo threadInfo : threadInfos) {
            // Output keys keep the order threadName, state, lockInfo, stackTrace, even though the
            // stack is processed before the locks.
            Map<String, Object> currentThreadInfo = new LinkedHashMap<>();
            currentThreadInfo.put("threadName", threadInfo.getThreadName());
            currentThreadInfo.put("state", threadInfo.getThreadState().name());

            StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();
            LinkedHashMap<Integer, String> stackTraceStringsArray = processStackTrace(stackTraceElements);

            // This is a plain HashMap, so the order of its lock keys in the output is not fixed.
            Map<String, Object> locks = new HashMap<>();
            LinkedHashMap<Integer, String> lockedMonitors = new LinkedHashMap<>();
            int index = 1;
            for (MonitorInfo monitor : threadInfo.getLockedMonitors()) {
                // Each entry pairs a monitor with the frame that locked it, for example
                // "java.lang.Object@1b6d3586 at Worker.run(42)".
                lockedMonitors.put(index++, monitor.toString() + " at "
                        + buildStringFromStackTraceElement(monitor.getLockedStackFrame()));
            }
            if (!lockedMonitors.isEmpty()) {
                locks.put("locked monitors", lockedMonitors);
            }

            LinkedHashMap<Integer, String> lockedSynchronizers = new LinkedHashMap<>();
            index = 1;
            for (LockInfo synchronizer : threadInfo.getLockedSynchronizers()) {
                lockedSynchronizers.put(index++, synchronizer.toString());
            }
            if (!lockedSynchronizers.isEmpty()) {
                locks.put("locked synchronizers", lockedSynchronizers);
            }

            LockInfo lockInfo = threadInfo.getLockInfo();
            // The lock is only set while the thread is blocked or waiting.
            if (lockInfo != null) {
                locks.put("lock", lockInfo.toString());
            }

            if (!locks.isEmpty()) {
                currentThreadInfo.put("lockInfo", locks);
            }

            if (!stackTraceStringsArray.isEmpty()) {
                currentThreadInfo.put("stackTrace", stackTraceStringsArray);
            }

            threads.put("Thread-" + count++, currentThreadInfo);
        }

        threadDump.put("threaddump", threads);
        return threadDump;
    }

    private static LinkedHashMap<Integer, String> processStackTrace(StackTraceElement[] stackTrace) {
        LinkedHashMap<Integer, String> stackTraceArray = new LinkedHashMap<>();
        int index = 1;
        for (StackTraceElement nextElement : stackTrace) {
            String stackElement = buildStringFromStackTraceElement(nextElement);
            stackTraceArray.put(index++, stackElement);
        }

        return stackTraceArray;
    }

    private static String buildStringFromStackTraceElement(StackTraceElement stackTraceElement) {
        // A null frame prints as "---". Line numbers are copied as they are, so native or unknown
        // lines show as negative numbers, for example "java.lang.Thread.sleep(-2)".
        return stackTraceElement == null ? "---" : stackTraceElement.getClassName() + "."
                + stackTraceElement.getMethodName() + "(" + stackTraceElement.getLineNumber() + ")";
    }

}
