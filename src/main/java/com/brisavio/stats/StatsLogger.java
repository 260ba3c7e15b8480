/*
 * Narrows CommonStatsLogger to entries of string metric values, as StatisticsCollector builds
 * them.
 */
package com.brisavio.stats;

public interface StatsLogger extends CommonStatsLogger<String> {
}
