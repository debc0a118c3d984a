/*
 * Stand-in for the push-messaging service's instance id (Firebase Cloud Messaging), which needs
 * Google Play services and cannot run here. It hands out one random token for this install.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token the push service would use to reach this install. */
    public String getToken() {
        return token;
    }
}
