/*
 * A Jackson bean for one trip; its setters also let every value be set or replaced after parsing.
 */
package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A trip of the trips report: speeds in knots, distance in metres, duration in milliseconds. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {
    private String startAddress;
    private String endAddress;
    /**
     * Jackson's default Date handling accepts epoch milliseconds or ISO-8601 text; an absent value
     * stays null.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Whole numbers only: by default Jackson truncates a fractional value, so 12500.8 becomes
     * 12500 metres.
     */
    private long distance;
    /**
     * For example, an average of 23.7 knots is stored as 23.
     */
    private long averageSpeed;
    private long maxSpeed;
    /**
     * For example, 5400000 ms is one and a half hours.
     */
    private long duration;

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(long averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
