/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the status
 * codes of the availability check). Only the codes the app and GoogleApiAvailability use.
 */
package com.google.android.gms.common;

/**
 * Status codes of a Google Play services check.
 */
public class ConnectionResult {
    /** Play services is installed and usable. */
    public static final int SUCCESS = 0;
    /** Play services is not installed on the device. */
    public static final int SERVICE_MISSING = 1;
}
