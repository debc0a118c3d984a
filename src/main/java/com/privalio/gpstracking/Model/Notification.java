package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A kind of event the server can notify the user of. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification {
    private long id;
    private String type;
    private boolean web;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean isWeb() {
        return web;
    }
}
