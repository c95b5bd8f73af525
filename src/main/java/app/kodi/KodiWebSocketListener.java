/*
 * Receives Kodi's websocket notifications and turns the player-related ones into calls on every
 * registered PlayerEventListener. One shared instance serves each socket that KodiConnection
 * opens, and the listener list is static, so registrations carry over to new sockets. onMessage
 * parses each frame as JSON and switches on its "method" field to notify listeners; some events
 * show a toast instead of, or as well as, notifying them.
 */
package app.kodi;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.AppData;
import org.json.JSONException;
import org.json.JSONObject;

public final class KodiWebSocketListener extends WebSocketListener {

    private static KodiWebSocketListener instance;

    /**
     * Copy-on-write list: onMessage iterates over a snapshot, so adding or removing listeners from
     * other threads during dispatch does not throw ConcurrentModificationException.
     */
    private static List<PlayerEventListener> listeners = new CopyOnWriteArrayList<>();

    private KodiWebSocketListener() {}

    public static KodiWebSocketListener getInstance() {
        if(instance == null)
            instance = new KodiWebSocketListener();
        return instance;
    }

    public static void removeListener(PlayerEventListener l) {
        listeners.remove(l);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the server's close frame with the normal-closure code 1000 to finish the closing
        // handshake.
        webSocket.close(1000, null);
        AppData.logError("Closing : " + code + " / " + reason);
    }

    public static void addListener(PlayerEventListener l) {
        listeners.add(l);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        AppData.logError("***** Websocket open *****");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        AppData.logError("*** RECEIVING: " + text);
        if(listeners == null)
            return;

        try {
            JSONObject jsonObject = new JSONObject(text);
            // getString throws JSONException when a frame has no "method" field, so such frames go
            // to the catch block and no listener is called. Methods the switch does not list are
            // ignored.
            String method = jsonObject.getString("method");
            AppData.logError("Method: " + method);
            switch(method) {
                case "Player.OnPlay":
                    for (PlayerEventListener l : listeners)
                        l.onPlay();
                    break;
                case "Player.OnResume":
                // OnAVStart is reported to listeners as a resume, the same as OnResume.
                case "Player.OnAVStart":
                    for (PlayerEventListener l : listeners)
                        l.onPlayerResume();
                    break;
                case "Player.OnPause":
                    for (PlayerEventListener l : listeners)
                        l.onPlayerPause();
                    break;
                case "Player.OnStop":
                    for (PlayerEventListener l : listeners)
                        l.onPlayerStop();
                    break;
                case "Playlist.OnRemove":
                    KodiConnection.showToast("Video removed...");
                    break;
                case "System.OnQuit":
                case "System.OnRestart":
                    KodiConnection.showToast("Kodi Shutdown...");
                    // The socket is closed with code 1000 before listeners are told playback
                    // stopped.
                    webSocket.close(1000, "Kodi Shutdown");
                    for (PlayerEventListener l : listeners)
                        l.onPlayerStop();
                    break;
                case "Player.OnSeek":
                    JSONObject params = jsonObject.getJSONObject("params");
                    JSONObject time = params.getJSONObject("data").getJSONObject("player").getJSONObject("time");
                    // For example, hours 1, minutes 2 and seconds 3 give 3600 + 120 + 3 = 3723. If
                    // any level of params.data.player.time is missing, a JSONException is thrown
                    // and no listener hears the seek.
                    int totalSeconds =
                            time.getInt("hours") * 3600 +
                            time.getInt("minutes") * 60 +
                            time.getInt("seconds");
                    for (PlayerEventListener l : listeners)
                        l.onSeek(totalSeconds);
                    break;
            }
        }
        catch(JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // Only logs the failure; nothing in this class reconnects the socket.
        AppData.logError("Notification failure: " + t.getMessage());
    }
}
