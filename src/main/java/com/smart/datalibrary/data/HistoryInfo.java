/*
 * Plain holder for one history record whose parts are all kept as strings and exposed through
 * getters only. No setter or constructor assigns them, so nothing here fills the fields.
 */
package com.smart.datalibrary.data;

import java.io.Serializable;

/**
 * One alarm-history record read from the pack: the record's id and the time it was logged.
 * Serializable: lists of records travel as Intent extras.
 */
public class HistoryInfo implements Serializable {
    /**
     * Every part is a String, so date and time values keep whatever text form they arrive in, and
     * an unset part reads as null.
     */
    private String historyID;
    private String years;
    private String month;
    private String day;
    private String hours;
    private String minutes;
    private String seconds;

    public String getHistoryID() {
        return historyID;
    }

    public String getYears() {
        return years;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getHours() {
        return hours;
    }

    public String getMinutes() {
        return minutes;
    }

    public String getSeconds() {
        return seconds;
    }
}
