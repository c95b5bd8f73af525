/*
 * Holds the process-wide OkHttp client, the Android context and the single Kodi websocket, and
 * sends JSON-RPC commands to Kodi over HTTP. init must run first: it stores the context, builds
 * the client with basic-auth retry and opens the websocket, and the other methods read those
 * static fields. sendCommand and sendCommandWithCallback both lead to sendRequest, which POSTs the
 * command to the stored HTTP URL. connectWithRetry probes that URL again every 5.5 seconds while
 * the host refuses or cannot be routed to, and on the first response it reopens the websocket and
 * passes the response on. Request tags ("ws", "retry" or none) decide which calls
 * cancelPendingCalls cancels.
 */
package app.kodi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import app.log.AppData;
import okhttp3.Request;
import okhttp3.Authenticator;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Route;
import okhttp3.Callback;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class KodiConnection extends WebSocketListener {

    /**
     * Set only by init; settings lookups, toasts and the authenticator all read it.
     */
    private static Context context;

    private static OkHttpClient client;

    /**
     * Drives the retry loop in connectWithRetry. It is replaced by a fresh Timer after each
     * refused connection and cancelled on success or when connectWithRetry is called again.
     */
    private static Timer retryTimer;

    /**
     * connectWebSocket cancels the previous socket before replacing it, so this field holds at
     * most one.
     */
    private static WebSocket socket;

    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Cancels queued calls whose tag reads "ws", and running calls whose tag is non-null and reads
     * anything other than "ws", such as "retry". Tags are compared by their toString. Needs init
     * to have run, because client is only built there.
     */
    public static void cancelPendingCalls() {
        for(Call call : client.dispatcher().queuedCalls()) {
            Object tag = call.request().tag();
            if(tag != null && tag.toString().equals("ws"))
                call.cancel();
        }
        for(Call call : client.dispatcher().runningCalls()) {
            Object tag = call.request().tag();
            if(tag != null && !tag.toString().equals("ws"))
                call.cancel();
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Does nothing when no websocket URL is stored.
     */
    public static void connectWebSocket() {
        if(!TextUtils.isEmpty(AppData.getWebSocketUrl(context))) {
            if (socket != null)
                socket.cancel();

            Request.Builder builder = new Request.Builder();
            builder.url(AppData.getWebSocketUrl(context));
            // The "ws" tag makes this request subject to the queued-call cancellation in
            // cancelPendingCalls.
            builder.tag("ws");
            Request request = builder.build();

            // Every socket reports to the one shared KodiWebSocketListener instance, which passes
            // events on to the registered PlayerEventListeners.
            socket = client.newWebSocket(request, KodiWebSocketListener.getInstance());
        }
    }

    /**
     * Safe from any thread: the toast is shown on the main thread.
     */
    public static void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reads the static context when the toast runs, so init must already have set it.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Must run before any other method here. The context is stored first because the authenticator
     * and connectWebSocket read it, and the websocket is opened only once client exists.
     */
    public static void init(final Context context) {
        KodiConnection.context = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Allows 10 s to connect and 30 s for each read or write.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);

        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                // A 401 on a request that already carried an Authorization header ends the
                // attempt. Returning null makes OkHttp give up rather than resend the rejected
                // credentials.
                if (response.request().header("Authorization") != null)
                    return null;

                // With no stored username or password there is nothing to send, so settings are
                // opened and the 401 response is passed through.
                if (TextUtils.isEmpty(AppData.getUsername(context)) || TextUtils.isEmpty(AppData.getPassword(context))) {
                    showToast("Authentication required");
                    ResponseHandler.openSettings();
                    return null;
                }

                AppData.logError("Attempting to authenticate...");
                // Credentials are read again on each challenge, so edited settings apply to the
                // next 401.
                String credentials = Credentials.basic(AppData.getUsername(context), AppData.getPassword(context));
                Request.Builder requestBuilder = response.request().newBuilder();
                requestBuilder.header("Authorization", credentials);
                return requestBuilder.build();
            }
        });
        client = builder.build();
        connectWebSocket();
    }

    /**
     * Only logs the reply body; the caller gets nothing back.
     */
    public static void sendCommand(String command) {
        sendCommandWithCallback(command, new ResponseHandler() {
            @Override
            public void onResponse(final String response) {
                AppData.logError("Success: " + response);
            }
        });
    }

    public static void sendCommandWithCallback(String command, Callback callback) {
        sendRequest(command, callback, true);
    }

    /**
     * Returns without enqueueing, and without ever calling callback, when init has not run or no
     * HTTP URL is stored. If untagged is true the request carries no tag; if false it is tagged
     * "ws", so cancelPendingCalls can drop it while it is queued.
     */
    public static void sendRequest(String command, Callback callback, boolean untagged) {
        if(context == null || TextUtils.isEmpty(AppData.getHttpUrl(context)))
            return;

        // Every single quote becomes a double quote, so {'id':1} is sent as {"id":1}. Single
        // quotes inside string values are converted too.
        RequestBody body = RequestBody.create(command.replace("'", "\""), jsonMediaType);

        Request request;

        if(untagged) {
            Request.Builder builder = new Request.Builder();
            builder.url(AppData.getHttpUrl(context));
            builder.post(body);
            request = builder.build();
        }
        else {
            Request.Builder builder = new Request.Builder();
            builder.url(AppData.getHttpUrl(context));
            builder.post(body);
            builder.tag("ws");
            request = builder.build();
        }

        Call call = client.newCall(request);
        // The call runs asynchronously, and callback is invoked on an OkHttp thread.
        call.enqueue(callback);
    }

    /**
     * Stops any earlier retry loop first and exits if no HTTP URL is stored. The probe is a plain
     * GET tagged "retry", sent after other pending calls are cancelled.
     */
    public static void connectWithRetry(final Callback callback) {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer.purge();
        }

        if(TextUtils.isEmpty(AppData.getHttpUrl(context)))
            return;

        cancelPendingCalls();

        Request.Builder builder = new Request.Builder();
        builder.url(AppData.getHttpUrl(context));
        builder.tag("retry");
        Request request = builder.build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // Only refused or unroutable connections are retried. Any other IOException, such
                // as a timeout, ends the loop without notice.
                if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
                    try {
                        if (retryTimer != null)
                            retryTimer.cancel();
                        retryTimer = new Timer();
                        // This is a one-shot delay on a fresh Timer, 5500 ms after each failure;
                        // the previous Timer's thread is ended first.
                        retryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                retry(call);
                            }
                        }, 5500);   // retry after 5.5 seconds
                    }
                    catch(IllegalStateException ise) {
                        // Timer.schedule throws IllegalStateException if this Timer has already
                        // been cancelled, for example by a success on another thread, and the
                        // retry is then dropped.
                        ise.printStackTrace();
                    }
                }
            }

            // Stops the loop once the failed call has been cancelled, for example by
            // cancelPendingCalls. Otherwise the same request is enqueued again with this same
            // callback, so later failures and the final success come back here.
            private void retry(Call call) {
                if (!call.isCanceled()) {
                    AppData.logError("Connection failed. Retrying...");
                    Request request = call.request();
                    Call next = client.newCall(request);
                    next.enqueue(this);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP response counts as success here, whatever its status code.
                AppData.logError("Connection successful...");
                if (retryTimer != null)
                    retryTimer.cancel();
                // The websocket is reopened only after the HTTP endpoint has answered.
                connectWebSocket();
                if (callback != null)
                    callback.onResponse(call, response);
            }
        });
    }
}
