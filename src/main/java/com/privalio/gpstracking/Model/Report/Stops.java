package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A stop of the stops report; duration is in milliseconds. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {
    private long positionId;
    private long duration;

    public long getPositionId() {
        return positionId;
    }

    public long getDuration() {
        return duration;
    }
}
