/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: the OAuth2 access
 * tokens GoogleAccountCredential asks for on behalf of a Google account of the device. The tokens
 * are kept here per account and scope, the way Play services caches them, until cleared.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands out and clears access tokens for the device's Google accounts.
 */
public final class GoogleAuthUtil {
    /** Account type of Google accounts. */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Issued tokens, by account name and scope. */
    private static final Map<String, String> TOKENS = new HashMap<>();

    private GoogleAuthUtil() {
    }

    /**
     * The access token of the named Google account for the scope (such as "oauth2:https://..."),
     * the same one until it is cleared.
     *
     * @throws GooglePlayServicesAvailabilityException when Play services is missing or disabled
     * @throws GoogleAuthException when the device has no Google account of that name
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        checkPlayServices(context);
        if (accountName == null || !hasAccount(context, accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        synchronized (TOKENS) {
            String key = accountName + "\n" + scope;
            String token = TOKENS.get(key);
            if (token == null) {
                token = "gms-" + UUID.randomUUID();
                TOKENS.put(key, token);
            }
            return token;
        }
    }

    /**
     * Forgets a token, so the next getToken hands out a new one.
     */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        checkPlayServices(context);
        synchronized (TOKENS) {
            TOKENS.values().remove(token);
        }
    }

    private static void checkPlayServices(Context context) throws GooglePlayServicesAvailabilityException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            // The fix is the same as the availability dialog's: Play services' store page.
            Intent install = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE));
            throw new GooglePlayServicesAvailabilityException(status, "GooglePlayServicesNotAvailable", install);
        }
    }

    private static boolean hasAccount(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }
}
