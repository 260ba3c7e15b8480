package com.brisavio.stats.time;

public enum TimeParams {
    // startTime and endTime parameters designate an exact time range for statistics
    startTime, endTime,

    // parameter used with TimePeriod time processing
    time,

    // offset defines number of minutes between 2 statistics records
    // default value is 1
    offset
}
