/*
 * A read-only Jackson bean for one position: with no setters, Jackson fills the private fields
 * directly, made visible by their getters, and drops unknown properties.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/** A fix of one device; speed is in knots and course in degrees. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {
    private long id;
    private long deviceId;
    private Date fixTime;
    private double latitude;
    private double longitude;
    private double speed;
    /**
     * Course is 0 when absent, which the details screen shows as north.
     */
    private double course;
    private String address;
    /**
     * Not initialised, so it is null when the JSON has no "attributes"; callers must allow for
     * that.
     */
    private Map<String, Object> attributes;

    public long getId() {
        return id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
