package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The server's answer to a notification setting: what it now keeps for the user. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetNotification {
    private long id;
    private long userId;
    private String type;
    private boolean web;

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public boolean isWeb() {
        return web;
    }
}
