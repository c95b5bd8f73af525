package app.kodi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import app.log.AppData;
import i.c0;
import i.c_2;
import i.d0;
import i.e0;
import i.f_2;
import i.g0;
import i.g_2;
import i.i0;
import i.j0;
import i.p;
import i.y;
import i.z;
import uk.co.garlevel.remote.ui.fragment.SettingsFragment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one shared client, one socket and one retry timer for the whole app. init must run first,
 * because every other method reads context or client.
 */
public class KodiConnection extends j0 {

    private static Context context;

    private static z client;

    private static Timer retryTimer;

    private static i0 socket;

    private static final y jsonMediaType = y.a("application/json; charset=utf-8");

    public static void cancelPendingCalls() {
        // Tags are compared by their string form. Calls that have no tag are never cancelled by
        // either loop.
        for(f_2 call : client.j().b()) {
            Object tag = call.n().h();
            if(tag != null && tag.toString().equals("ws"))
                call.cancel();
        }
        for(f_2 call : client.j().c()) {
            Object tag = call.n().h();
            if(tag != null && !tag.toString().equals("ws"))
                call.cancel();
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void connectWebSocket() {
        if(!TextUtils.isEmpty(AppData.getWebSocketUrl(context))) {
            // Only one socket is kept. The old one is cancelled before the field is overwritten,
            // so reconnecting never leaves two open.
            if (socket != null)
                socket.cancel();

            c0.a url = new c0.a();
            url.b(AppData.getWebSocketUrl(context));
            // The "ws" tag is what cancelPendingCalls compares against.
            url.a((Object) "ws");
            c0 request = url.a();

            socket = client.a(request, KodiWebSocketListener.getInstance());
        }
    }

    public static void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void init(Context ctx) {
        // This final copy is what the anonymous callback below captures.
        final Context context = ctx;
        KodiConnection.context = context;
        z.a builder = new z.a();
        builder.a(10, TimeUnit.SECONDS);
        builder.c(30, TimeUnit.SECONDS);
        builder.b(30, TimeUnit.SECONDS);

        builder.a(new c_2() {
            @Override
            public c0 a(g0 route, e0 response) {
                // Returns null when the request already had an Authorization header, so
                // credentials are only added to a request that was sent without them.
                if (response.G().a("Authorization") != null)
                    return null;

                // A missing username or password opens settings instead, and null is returned in
                // that case too.
                if (TextUtils.isEmpty(AppData.getUsername(context)) || TextUtils.isEmpty(AppData.getPassword(context))) {
                    Toast.makeText(context, "Authentication required", Toast.LENGTH_LONG).show();
                    Intent settings = new Intent(context, SettingsFragment.class);
                    context.startActivity(settings);
                    return null;
                }

                AppData.logError("Attempting to authenticate...");
                String credentials = p.a(AppData.getUsername(context), AppData.getPassword(context));
                c0.a requestBuilder = response.G().g();
                requestBuilder.a("Authorization", credentials);
                return requestBuilder.a();
            }
        });
        client = builder.a();
        // The socket can only be opened after client is assigned, because connectWebSocket reads
        // it.
        connectWebSocket();
    }

    public static void sendCommand(String command) {
        sendCommandWithCallback(command, new ResponseHandler() {
            @Override
            public void onResponse(final String response) {
                AppData.logError("Success: " + response);
            }
        });
    }

    public static void sendCommandWithCallback(String command, g_2 callback) {
        sendRequest(command, callback, true);
    }

    public static void sendRequest(String command, g_2 callback, boolean untagged) {
        // With no context or URL it returns without ever invoking the callback.
        if(context == null || TextUtils.isEmpty(AppData.getHttpUrl(context)))
            return;

        // Every single quote becomes a double quote, including any inside values, so {'id':1} is
        // sent as {"id":1}.
        d0 body = d0.a(command.replace("'", "\""), jsonMediaType);

        c0 request;

        // Untagged requests carry no tag. Otherwise they get the "ws" tag that cancelPendingCalls
        // matches.
        if(untagged) {
            c0.a url = new c0.a();
            url.b(AppData.getHttpUrl(context));
            url.a(body);
            request = url.a();
        }
        else {
            c0.a url = new c0.a();
            url.b(AppData.getHttpUrl(context));
            url.a(body);
            url.a((Object) "ws");
            request = url.a();
        }

        f_2 call = client.a(request);
        call.a(callback);
    }

    public static void connectWithRetry(final g_2 callback) {
        // Stops any earlier retry timer so only one retry chain runs at a time.
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer.purge();
        }

        if(TextUtils.isEmpty(AppData.getHttpUrl(context)))
            return;

        cancelPendingCalls();

        c0.a url = new c0.a();
        url.b(AppData.getHttpUrl(context));
        url.a((Object) "retry");
        c0 request = url.a();

        f_2 call = client.a(request);
        call.a(new g_2() {
            @Override
            public void a(final f_2 call, IOException e) {
                // Only refused-connection and no-route failures schedule another attempt. Any
                // other IOException ends the chain without calling callback.
                if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
                    try {
                        retryTimer = new Timer();
                        // This is a one-shot delay on a fresh Timer, 5500 ms after each failure.
                        retryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                retry(call);
                            }
                        }, 5500);   // retry after 5.5 seconds
                    }
                    catch(IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                }
            }

            private void retry(f_2 call) {
                if (!call.o()) {
                    AppData.logError("Connection failed. Retrying...");
                    c0 request = call.n();
                    // The new call reuses the previous request and this same handler, so the chain
                    // continues until a success or a different failure.
                    f_2 next = client.a(request);
                    next.a(this);
                }
            }

            @Override
            public void a(f_2 call, e0 response) {
                AppData.logError("Connection successful...");
                // On success it stops retrying, reopens the socket, and only then forwards the
                // response.
                if (retryTimer != null)
                    retryTimer.cancel();
                connectWebSocket();
                if (callback != null)
                    callback.a(call, response);
            }
        });
    }
}
