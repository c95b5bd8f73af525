// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (package
// com.google.android.youtube.player), which no package registry serves: only the members the app
// calls.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Why a player could not be made. The stand-in's provider always succeeds.
 */
public enum YouTubeInitializationResult {
    SUCCESS;

    /**
     * True when the user could fix the failure, for example by installing the YouTube app.
     */
    public boolean isUserRecoverableError() {
        return this != SUCCESS;
    }

    /**
     * A dialog naming the failure.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
