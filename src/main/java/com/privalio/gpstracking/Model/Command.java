package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/** A command for a device; set() adds to its attributes, such as a custom command's "data". */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Command {
    private long deviceId;
    private String type;
    private Map<String, Object> attributes = new HashMap<>();

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void set(String key, Object value) {
        attributes.put(key, value);
    }
}
