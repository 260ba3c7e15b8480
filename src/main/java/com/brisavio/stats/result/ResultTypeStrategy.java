/*
 * Defines how a time-keyed metric map is turned into an output string.
 */
package com.brisavio.stats.result;

import java.util.Map;

public interface ResultTypeStrategy {
    String processResult(Map<Long, Map<String, String>> result);
}
