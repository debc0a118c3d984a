package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A device's summary report: speeds in knots, distance in metres, engine hours in milliseconds. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Summary {
    private String deviceName;
    private long distance;
    private long averageSpeed;
    private long maxSpeed;
    private long engineHours;

    public String getDeviceName() {
        return deviceName;
    }

    public long getDistance() {
        return distance;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public long getEngineHours() {
        return engineHours;
    }
}
