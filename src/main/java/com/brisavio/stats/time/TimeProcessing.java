/*
 * Defines how request parameters are turned into the list of times to fetch.
 */
package com.brisavio.stats.time;

import java.util.List;
import java.util.Map;

public interface TimeProcessing {

    List<Long> getTimesToFetch(Map<String, String> params);

}
