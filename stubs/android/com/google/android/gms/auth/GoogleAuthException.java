/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException, the error
 * GoogleAuthUtil's token calls throw (GoogleAccountCredential names it in its signatures).
 */
package com.google.android.gms.auth;

/**
 * A token request that failed for a reason other than I/O.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}
