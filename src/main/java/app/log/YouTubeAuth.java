package app.log;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.co.garlevel.remote.ui.MenuActivity;

/**
 * The "multiple channels" sign-in: Google's OAuth pages, shown in a dialog, let the user pick the
 * channel to authorize; the code they hand back is exchanged for a token that AppData keeps as the
 * account's Credential. Also the one place that says which server the app talks to: the system
 * property {@value #API_ROOT_PROPERTY} (for example "http://127.0.0.1:8095/") points the YouTube
 * Data API client and the OAuth endpoints at another server; without it the real services are used.
 */
public class YouTubeAuth {
    /** The setting that points the app at another YouTube server. */
    public static final String API_ROOT_PROPERTY = "youtube.api.root";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /** Where the OAuth pages send the code; the dialog catches it before it is loaded. */
    private static final String REDIRECT_URI = "http://localhost/oauth2callback";

    private static final String GOOGLE_AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/auth";
    private static final String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";

    private static final List<String> SCOPES = Collections.singletonList(YouTubeScopes.YOUTUBE_READONLY);

    /**
     * Root URL of the YouTube Data API: the {@value #API_ROOT_PROPERTY} setting, else YouTube's own.
     */
    public static String getRootUrl() {
        String root = System.getProperty(API_ROOT_PROPERTY);
        if (root == null || root.isEmpty()) {
            return YouTube.DEFAULT_ROOT_URL;
        }
        return root.endsWith("/") ? root : root + "/";
    }

    private static boolean isRootOverridden() {
        return !YouTube.DEFAULT_ROOT_URL.equals(getRootUrl());
    }

    static String getAuthorizeUrl() {
        return isRootOverridden() ? getRootUrl() + "o/oauth2/auth" : GOOGLE_AUTHORIZE_URL;
    }

    static String getTokenUrl() {
        return isRootOverridden() ? getRootUrl() + "token" : GOOGLE_TOKEN_URL;
    }

    /**
     * An empty Credential that refreshes itself at the token endpoint and stores each refreshed
     * token through AppData.
     */
    static Credential newCredential(final Context context) {
        return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                .setTransport(AndroidHttp.newCompatibleTransport())
                .setJsonFactory(GsonFactory.getDefaultInstance())
                .setTokenServerEncodedUrl(getTokenUrl())
                .setClientAuthentication(new ClientParametersAuthentication(CLIENT_ID, CLIENT_SECRET))
                .addRefreshListener(new CredentialRefreshListener() {
                    @Override
                    public void onTokenResponse(Credential credential, TokenResponse tokenResponse) {
                        AppData.setCredential(context, credential);
                    }

                    @Override
                    public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse) {
                        AppData.logError("Token refresh failed");
                    }
                })
                .build();
    }

    /**
     * Shows Google's sign-in pages in a dialog. Once the user has authorized a channel the code is
     * exchanged for a token, the Credential is stored and the pending action runs.
     */
    public static void showLoginDialog(final Activity activity, final MenuActivity.PendingAction action) {
        final String state = UUID.randomUUID().toString();
        final WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Sign in to YouTube")
                .setView(webView)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                if (code == null || !state.equals(uri.getQueryParameter("state"))) {
                    AppData.logError("Sign-in cancelled: " + uri.getQueryParameter("error"));
                    return true;
                }
                new TokenTask(activity, code, action).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            }
        });

        String authorizeUrl = new AuthorizationCodeRequestUrl(getAuthorizeUrl(), CLIENT_ID)
                .setRedirectUri(REDIRECT_URI)
                .setScopes(SCOPES)
                .setState(state)
                .set("prompt", "select_account consent")
                .build();
        webView.loadUrl(authorizeUrl);
        dialog.show();
    }

    /**
     * Forgets the multiple channels login: the stored Credential and the sign-in pages' cookies,
     * so the next login asks for a channel again.
     */
    public static void logout(Context context) {
        AppData.setCredential(context, null);
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Exchanges the authorization code for a token off the main thread, then stores it and runs
     * the pending action on the main thread.
     */
    private static class TokenTask extends AsyncTask<Void, Void, Credential> {
        private final Activity activity;
        private final String code;
        private final MenuActivity.PendingAction action;

        TokenTask(Activity activity, String code, MenuActivity.PendingAction action) {
            this.activity = activity;
            this.code = code;
            this.action = action;
        }

        @Override
        protected Credential doInBackground(Void... params) {
            try {
                TokenResponse response = new AuthorizationCodeTokenRequest(AndroidHttp.newCompatibleTransport(),
                        GsonFactory.getDefaultInstance(), new GenericUrl(getTokenUrl()), code)
                        .setRedirectUri(REDIRECT_URI)
                        .setClientAuthentication(new ClientParametersAuthentication(CLIENT_ID, CLIENT_SECRET))
                        .execute();
                return newCredential(activity.getApplicationContext()).setFromTokenResponse(response);
            } catch (IOException e) {
                AppData.logError("Token exchange failed: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Credential credential) {
            if (credential == null) {
                Toast.makeText(activity, "Sign-in failed", Toast.LENGTH_SHORT).show();
                return;
            }
            AppData.setCredential(activity, credential);
            if (action != null) {
                action.execute();
            }
        }
    }
}
