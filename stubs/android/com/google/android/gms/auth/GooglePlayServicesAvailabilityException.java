/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException:
 * a token request made while Play services is missing or disabled.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Play services cannot give a token; the status code says why (see ConnectionResult).
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
