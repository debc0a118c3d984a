package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The server's answer to a notification setting: what it now keeps for the user. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetNotification extends Notification {
    private long userId;

    public long getUserId() {
        return userId;
    }
}
