/*
 * Stand-in for Kodi, the media center host program the app remote-controls (not rebuilt here).
 * It serves the part of Kodi's JSON-RPC 2.0 API the app sends (src/main/java/app/rpc/commands)
 * over HTTP POST /jsonrpc, single requests and batch arrays answered in order, with optional basic
 * auth; it sends Kodi's player notifications to WebSocket clients on port 9090, path /jsonrpc; and
 * Auto detect finds it through an mDNS record of type _xbmc-jsonrpc-h._tcp.local. advertised on the
 * loopback address only. It keeps playlist 1 and one video player (id 1).
 */
package stubs.kodi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Start with {@link #start(int, String, String)}, advertise over mDNS with {@link #advertise()},
 * end with {@link #stop()}. From the command line: {@code KodiStandIn [httpPort [user password]]}.
 */
public final class KodiStandIn {

    /** The WebSocket port; the app always connects to this one. */
    public static final int WEBSOCKET_PORT = 9090;

    /** The mDNS service type Kodi's web server is advertised under. */
    public static final String SERVICE_TYPE = "_xbmc-jsonrpc-h._tcp.local.";

    private static final int PLAYER_ID = 1;
    private static final int PLAYLIST_ID = 1;
    private static final int SMALL_STEP = 30;
    private static final Pattern VIDEO_ID = Pattern.compile("[?&]video_id=([^&]+)");
    private static final Pattern THUMB_PATH = Pattern.compile("/vi/([^/]+)/hqdefault\\.jpg");

    private final String username;
    private final String password;
    private final HttpServer http;
    private final KodiWebSocketServer webSocket;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private JmDNS mdns;
    private volatile boolean running = true;

    // Player state: position -1 means no active player.
    private final List<String> playlist = new ArrayList<>();
    private int position = -1;
    private int speed;
    private double elapsed;
    private long resumedAt;
    private int volume = 50;
    private boolean muted;
    private boolean fullscreen;

    private KodiStandIn(int httpPort, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        webSocket = new KodiWebSocketServer(WEBSOCKET_PORT);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/jsonrpc", this::handleJsonRpc);
        http.createContext("/vi/", this::handleThumbnail);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Starts the HTTP server on 127.0.0.1:httpPort (0 picks a free port) and the WebSocket server
     * on 127.0.0.1:9090. With a non-empty username, every HTTP call needs these basic credentials.
     */
    public static KodiStandIn start(int httpPort, String username, String password) throws IOException {
        return new KodiStandIn(httpPort, username, password);
    }

    /**
     * Registers the mDNS record (bound to the loopback address only) and returns once it is announced.
     */
    public synchronized void advertise() throws IOException {
        if (mdns != null)
            return;
        mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "kodi-standin");
        mdns.registerService(ServiceInfo.create(SERVICE_TYPE, "Kodi Stand-in", getHttpPort(), "path=/jsonrpc"));
    }

    /** Stops every server this stand-in started. */
    public void stop() {
        running = false;
        clock.shutdownNow();
        http.stop(0);
        webSocket.close();
        JmDNS advertised;
        synchronized (this) {
            advertised = mdns;
            mdns = null;
        }
        if (advertised != null) {
            try {
                advertised.close();
            } catch (IOException ignored) {
                // closing is best effort
            }
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** False once stopped, also by System.Shutdown. */
    public boolean isRunning() {
        return running;
    }

    /** The files of playlist 1, in order. */
    public synchronized List<String> getPlaylist() {
        return new ArrayList<>(playlist);
    }

    /** The playing position in playlist 1, or -1 when no player is active. */
    public synchronized int getPosition() {
        return position;
    }

    /** 1 while playing, 0 while paused or stopped. */
    public synchronized int getSpeed() {
        return speed;
    }

    /** The time played in whole seconds. */
    public synchronized int getTime() {
        return (int) currentTime();
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    /** Number of WebSocket clients connected. */
    public int getWebSocketClientCount() {
        return webSocket.clientCount();
    }

    // ---- HTTP

    private void handleJsonRpc(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Kodi\"");
                send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                // Kodi answers a plain GET with a description of its API
                JsonObject description = new JsonObject();
                description.addProperty("description", "JSON-RPC API of the Kodi stand-in");
                send(exchange, 200, "application/json", description.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement reply;
            try {
                JsonElement request = JsonParser.parseString(body);
                if (request.isJsonArray()) {
                    JsonArray replies = new JsonArray();
                    // a batch runs as a whole, in order
                    synchronized (this) {
                        for (JsonElement single : request.getAsJsonArray())
                            replies.add(answer(single));
                    }
                    reply = replies;
                } else {
                    reply = answer(request);
                }
            } catch (RuntimeException e) {
                reply = error(JsonNull.INSTANCE, -32700, "Parse error");
            }
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) {
        if (username == null || username.isEmpty())
            return true;
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private void handleThumbnail(HttpExchange exchange) throws IOException {
        try {
            Matcher m = THUMB_PATH.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            // A flat 160 by 90 image in a single colour stands in for the video's own thumbnail.
            BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(m.group(1).hashCode() | 0x404040).getRGB();
            for (int x = 0; x < 160; x++)
                for (int y = 0; y < 90; y++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            send(exchange, 200, "image/jpeg", out.toByteArray());
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- JSON-RPC

    private JsonObject answer(JsonElement element) {
        if (!element.isJsonObject())
            return error(JsonNull.INSTANCE, -32600, "Invalid request");
        JsonObject request = element.getAsJsonObject();
        JsonElement id = request.has("id") ? request.get("id") : JsonNull.INSTANCE;
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        String method = request.has("method") ? request.get("method").getAsString() : "";
        try {
            JsonElement result = call(method, params);
            if (result == null)
                return error(id, -32601, "Method not found.");
            JsonObject reply = new JsonObject();
            reply.add("id", id);
            reply.addProperty("jsonrpc", "2.0");
            reply.add("result", result);
            return reply;
        } catch (IllegalArgumentException e) {
            return error(id, -32602, "Invalid params.");
        } catch (IllegalStateException e) {
            return error(id, -32100, "Failed to execute method.");
        }
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        reply.add("id", id);
        reply.addProperty("jsonrpc", "2.0");
        return reply;
    }

    /** Returns null for an unknown method. */
    private synchronized JsonElement call(String method, JsonObject params) {
        switch (method) {
            case "Playlist.Add":
                checkPlaylist(params);
                JsonObject item = params.getAsJsonObject("item");
                if (item == null || !item.has("file"))
                    throw new IllegalArgumentException();
                playlist.add(item.get("file").getAsString());
                return ok();
            case "Playlist.GetItems":
                checkPlaylist(params);
                return playlistItems(params);
            case "Playlist.Remove": {
                checkPlaylist(params);
                int index = intParam(params, "position");
                checkIndex(index);
                // Kodi refuses to remove the item it is playing
                if (index == position)
                    throw new IllegalArgumentException();
                playlist.remove(index);
                if (position > index)
                    position--;
                return ok();
            }
            case "Playlist.Swap": {
                checkPlaylist(params);
                int first = intParam(params, "position1");
                int second = intParam(params, "position2");
                checkIndex(first);
                checkIndex(second);
                String kept = playlist.get(first);
                playlist.set(first, playlist.get(second));
                playlist.set(second, kept);
                if (position == first)
                    position = second;
                else if (position == second)
                    position = first;
                return ok();
            }
            case "Playlist.Clear":
                checkPlaylist(params);
                if (position >= 0)
                    stopPlayer();
                playlist.clear();
                return ok();
            case "Player.GetActivePlayers": {
                JsonArray players = new JsonArray();
                if (position >= 0) {
                    JsonObject player = new JsonObject();
                    player.addProperty("playerid", PLAYER_ID);
                    player.addProperty("playertype", "internal");
                    player.addProperty("type", "video");
                    players.add(player);
                }
                return players;
            }
            case "Player.Open": {
                JsonObject target = params.getAsJsonObject("item");
                if (target == null || intParam(target, "playlistid") != PLAYLIST_ID)
                    throw new IllegalArgumentException();
                int index = intParam(target, "position");
                checkIndex(index);
                play(index);
                return ok();
            }
            case "Player.GetItem": {
                checkPlayer(params);
                JsonObject reply = new JsonObject();
                reply.add("item", describe(playlist.get(position), properties(params)));
                return reply;
            }
            case "Player.GetProperties":
                checkPlayer(params);
                return playerProperties(properties(params));
            case "Player.PlayPause": {
                checkPlayer(params);
                // The optional play parameter that Kodi takes is ignored here, so each call flips
                // between playing and paused.
                boolean playing = speed == 0;
                if (playing) {
                    speed = 1;
                    resumedAt = System.currentTimeMillis();
                    notifyPlayer("Player.OnResume");
                } else {
                    elapsed = currentTime();
                    speed = 0;
                    notifyPlayer("Player.OnPause");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("speed", speed);
                return reply;
            }
            case "Player.Stop":
                checkPlayer(params);
                stopPlayer();
                return ok();
            case "Player.Seek":
                checkPlayer(params);
                return seek(params.get("value"));
            case "Player.GoTo": {
                checkPlayer(params);
                JsonElement to = params.get("to");
                if (to == null)
                    throw new IllegalArgumentException();
                int index;
                if ("next".equals(to.getAsString()))
                    index = position + 1;
                else if ("previous".equals(to.getAsString()))
                    index = Math.max(0, position - 1);
                else
                    throw new IllegalArgumentException();
                if (index >= playlist.size())
                    stopPlayer();
                else
                    play(index);
                return ok();
            }
            case "GUI.SetFullscreen": {
                // Kodi also takes the string toggle here. getAsBoolean reads that string as false,
                // so it always leaves fullscreen. A missing fullscreen value throws a
                // NullPointerException, which the handler answers as a parse error.
                fullscreen = params.get("fullscreen").getAsBoolean();
                return new JsonPrimitive(fullscreen);
            }
            case "Application.SetVolume": {
                JsonElement value = params.get("volume");
                if (value == null)
                    throw new IllegalArgumentException();
                // Kodi also accepts an integer volume from 0 to 100. Here a number reads as its
                // digits, matches neither word and is answered as invalid params.
                if ("increment".equals(value.getAsString()))
                    volume += 10;
                else if ("decrement".equals(value.getAsString()))
                    volume -= 10;
                else
                    throw new IllegalArgumentException();
                volume = Math.max(0, Math.min(100, volume));
                return new JsonPrimitive(volume);
            }
            case "Application.SetMute": {
                // The mute parameter that Kodi takes (true, false or toggle) is ignored here, so
                // every call flips the state.
                muted = !muted;
                return new JsonPrimitive(muted);
            }
            case "System.Shutdown":
                if (position >= 0)
                    stopPlayer();
                JsonObject data = new JsonObject();
                data.addProperty("exitcode", 0);
                webSocket.broadcast(notification("System.OnQuit", data));
                // Kodi quits once it has answered
                clock.schedule(this::stop, 200, TimeUnit.MILLISECONDS);
                return ok();
            default:
                return null;
        }
    }

    private static JsonPrimitive ok() {
        return new JsonPrimitive("OK");
    }

    private static int intParam(JsonObject params, String key) {
        JsonElement value = params.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException();
        return value.getAsInt();
    }

    private static void checkPlaylist(JsonObject params) {
        // Only playlist 1 exists here, so any other playlistid, such as Kodi's audio playlist 0 or
        // picture playlist 2, is answered as invalid params.
        if (intParam(params, "playlistid") != PLAYLIST_ID)
            throw new IllegalArgumentException();
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= playlist.size())
            throw new IllegalArgumentException();
    }

    private void checkPlayer(JsonObject params) {
        if (intParam(params, "playerid") != PLAYER_ID)
            throw new IllegalArgumentException();
        if (position < 0)
            throw new IllegalStateException();
    }

    private static List<String> properties(JsonObject params) {
        List<String> names = new ArrayList<>();
        if (params.has("properties"))
            for (JsonElement name : params.getAsJsonArray("properties"))
                names.add(name.getAsString());
        return names;
    }

    private JsonObject playlistItems(JsonObject params) {
        List<String> wanted = properties(params);
        JsonObject reply = new JsonObject();
        JsonArray items = new JsonArray();
        for (String file : playlist)
            items.add(describe(file, wanted));
        // Kodi leaves "items" out of an empty playlist's reply
        if (!playlist.isEmpty())
            reply.add("items", items);
        JsonObject limits = new JsonObject();
        limits.addProperty("end", playlist.size());
        limits.addProperty("start", 0);
        limits.addProperty("total", playlist.size());
        reply.add("limits", limits);
        return reply;
    }

    /** An item with the wanted properties, its title, runtime and thumbnail made from its video id. */
    private JsonObject describe(String file, List<String> wanted) {
        String videoId = videoId(file);
        String title = "Video " + videoId;
        JsonObject item = new JsonObject();
        item.addProperty("label", title);
        item.addProperty("type", "unknown");
        if (wanted.contains("file"))
            item.addProperty("file", file);
        if (wanted.contains("title"))
            item.addProperty("title", title);
        if (wanted.contains("runtime"))
            item.addProperty("runtime", runtime(file));
        if (wanted.contains("thumbnail"))
            item.addProperty("thumbnail", "image://" + encode("http://127.0.0.1:" + getHttpPort()
                    + "/vi/" + videoId + "/hqdefault.jpg") + "/");
        return item;
    }

    private static String videoId(String file) {
        Matcher m = VIDEO_ID.matcher(file);
        return m.find() ? m.group(1) : file;
    }

    /** Runtime in seconds, 60 to 599, fixed by the item's video id. */
    private static int runtime(String file) {
        return 60 + Math.floorMod(videoId(file).hashCode(), 540);
    }

    /** Percent-encodes like Kodi's image:// URLs, with lower-case hex digits. */
    private static String encode(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128 || "-_.~".indexOf(c) >= 0)
                out.append(c);
            else
                out.append('%').append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private JsonObject playerProperties(List<String> wanted) {
        double time = currentTime();
        int total = runtime(playlist.get(position));
        JsonObject reply = new JsonObject();
        if (wanted.contains("position"))
            reply.addProperty("position", position);
        if (wanted.contains("percentage"))
            reply.addProperty("percentage", 100.0 * time / total);
        if (wanted.contains("time"))
            reply.add("time", timeObject(time));
        if (wanted.contains("speed"))
            reply.addProperty("speed", speed);
        return reply;
    }

    private static JsonObject timeObject(double seconds) {
        int whole = (int) seconds;
        JsonObject time = new JsonObject();
        time.addProperty("hours", whole / 3600);
        time.addProperty("milliseconds", (int) ((seconds - whole) * 1000));
        time.addProperty("minutes", whole / 60 % 60);
        time.addProperty("seconds", whole % 60);
        return time;
    }

    private JsonObject seek(JsonElement value) {
        if (value == null)
            throw new IllegalArgumentException();
        int total = runtime(playlist.get(position));
        double time;
        if (value.isJsonObject()) {
            JsonObject timeValue = value.getAsJsonObject();
            time = intOr(timeValue, "hours") * 3600 + intOr(timeValue, "minutes") * 60 + intOr(timeValue, "seconds")
                    + intOr(timeValue, "milliseconds") / 1000.0;
        } else if (value.getAsJsonPrimitive().isNumber()) {
            time = value.getAsDouble() * total / 100;
        } else if ("smallforward".equals(value.getAsString())) {
            time = currentTime() + SMALL_STEP;
        } else if ("smallbackward".equals(value.getAsString())) {
            time = currentTime() - SMALL_STEP;
        } else {
            throw new IllegalArgumentException();
        }
        elapsed = Math.max(0, Math.min(total, time));
        resumedAt = System.currentTimeMillis();
        notifyPlayer("Player.OnSeek");
        JsonObject reply = new JsonObject();
        reply.addProperty("percentage", 100.0 * elapsed / total);
        reply.add("time", timeObject(elapsed));
        reply.add("totaltime", timeObject(total));
        return reply;
    }

    private static int intOr(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }

    // ---- player

    private double currentTime() {
        if (position < 0)
            return 0;
        if (speed == 0)
            return elapsed;
        return elapsed + (System.currentTimeMillis() - resumedAt) / 1000.0;
    }

    private void play(int index) {
        position = index;
        speed = 1;
        elapsed = 0;
        resumedAt = System.currentTimeMillis();
        notifyPlayer("Player.OnPlay");
    }

    private void stopPlayer() {
        JsonObject data = new JsonObject();
        data.addProperty("end", false);
        data.add("item", describe(playlist.get(position), List.of("title")));
        position = -1;
        speed = 0;
        elapsed = 0;
        webSocket.broadcast(notification("Player.OnStop", data));
    }

    /** Moves on to the next item when the playing one has ended, stopping after the last. */
    private synchronized void tick() {
        if (position < 0 || speed == 0 || currentTime() < runtime(playlist.get(position)))
            return;
        if (position + 1 < playlist.size())
            play(position + 1);
        else
            stopPlayer();
    }

    private void notifyPlayer(String method) {
        JsonObject player = new JsonObject();
        player.addProperty("playerid", PLAYER_ID);
        player.addProperty("speed", speed);
        if ("Player.OnSeek".equals(method))
            player.add("time", timeObject(elapsed));
        JsonObject data = new JsonObject();
        data.add("item", describe(playlist.get(position), List.of("title")));
        data.add("player", player);
        webSocket.broadcast(notification(method, data));
    }

    private static String notification(String method, JsonObject data) {
        JsonObject params = new JsonObject();
        params.add("data", data);
        params.addProperty("sender", "xbmc");
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("method", method);
        message.add("params", params);
        return message.toString();
    }

    /** Runs the stand-in until the process is ended or Kodi is shut down over JSON-RPC. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        KodiStandIn kodi = start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        kodi.advertise();
        System.out.println("Kodi stand-in: http://127.0.0.1:" + kodi.getHttpPort() + "/jsonrpc, ws://127.0.0.1:"
                + WEBSOCKET_PORT + "/jsonrpc, mDNS " + SERVICE_TYPE + " on 127.0.0.1");
        Runtime.getRuntime().addShutdownHook(new Thread(kodi::stop));
        while (kodi.isRunning())
            Thread.sleep(500);
    }
}
