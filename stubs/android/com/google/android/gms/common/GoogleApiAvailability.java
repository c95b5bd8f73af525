/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: the
 * availability check and its error dialog. Play services counts as available exactly when the
 * device has a package named com.google.android.gms installed. Only the app calls it, so its members
 * carry the names the app's code calls them by (getInstance, isGooglePlayServicesAvailable,
 * isUserResolvableError and getErrorDialog are a, c(Context), c(int) and a(Activity, int, int)).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Checks whether Google Play services is present and offers the dialog that lets the user fix it.
 */
public class GoogleApiAvailability {
    /** Package name of Google Play services. */
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    /** getInstance. */
    public static GoogleApiAvailability a() {
        return INSTANCE;
    }

    /**
     * isGooglePlayServicesAvailable: SUCCESS when the Play services package is installed, else
     * SERVICE_MISSING.
     */
    public int c(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** isUserResolvableError: whether the user can fix the problem by installing Play services. */
    public boolean c(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * getErrorDialog: a dialog explaining the problem whose button opens Play services' store page for result with
     * the given request code; null when there is nothing the user can do.
     */
    public Dialog a(final Activity activity, final int errorCode, final int requestCode) {
        if (!c(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Get Google Play services")
                .setMessage("This app won't run without Google Play services, which are missing from your phone.")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }
}
