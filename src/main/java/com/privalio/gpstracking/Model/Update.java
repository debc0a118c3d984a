package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** One message of the /api/socket WebSocket. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {
    public List<Device> devices;
    public List<Position> positions;
}
