/*
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException: a
 * token error the user can fix through the activity its intent starts.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token error that carries the intent of the screen that fixes it.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the intent that lets the user fix the problem, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
