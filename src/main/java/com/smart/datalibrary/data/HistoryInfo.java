package com.smart.datalibrary.data;

import java.io.Serializable;

/**
 * One alarm-history record read from the pack: the record's id and the time it was logged.
 * Serializable: lists of records travel as Intent extras.
 */
public class HistoryInfo implements Serializable {
    private String historyID;
    private String years;
    private String month;
    private String day;
    private String hours;
    private String minutes;
    private String seconds;

    public HistoryInfo() {
    }

    public HistoryInfo(String historyID, String years, String month, String day, String hours, String minutes, String seconds) {
        this.historyID = historyID;
        this.years = years;
        this.month = month;
        this.day = day;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public String getHistoryID() {
        return historyID;
    }

    public void setHistoryID(String historyID) {
        this.historyID = historyID;
    }

    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }
}
