package app.kodi;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import app.log.AppData;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback of a Kodi HTTP call. The body of a successful reply is handed to onResponse(String) on
 * the main thread, so views can be updated there. A failed call that was not cancelled asks the
 * registered Listener to reconnect.
 */
public abstract class ResponseHandler implements Callback {

    /**
     * Implemented by the Kodi player view.
     */
    public interface Listener {
        /**
         * Starts connecting again, retrying until Kodi answers.
         */
        void connectToKodi();

        /**
         * Leads the user to the settings screen.
         */
        void openSettings();
    }

    private static Listener listener;

    /**
     * The last registered listener replaces any earlier one.
     */
    public static void register(Listener l) {
        listener = l;
    }

    /**
     * Asks the registered listener, on the main thread, to show the settings screen.
     */
    public static void openSettings() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.openSettings();
            }
        });
    }

    /**
     * Runs on the main thread with the reply body.
     */
    public abstract void onResponse(String body);

    @Override
    public void onFailure(Call call, IOException e) {
        AppData.logError("Kodi call failed: " + e.getMessage());
        if (!call.isCanceled() && listener != null)
            listener.connectToKodi();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try (ResponseBody responseBody = response.body()) {
            if (!response.isSuccessful() || responseBody == null) {
                AppData.logError("Kodi replied " + response.code());
                return;
            }
            final String body = responseBody.string();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onResponse(body);
                }
            });
        }
    }
}
