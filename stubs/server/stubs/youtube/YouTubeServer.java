/*
 * Stand-in for the YouTube Data API v3 (https://youtube.googleapis.com/youtube/v3/...) and for the
 * Google OAuth 2.0 authorize and token endpoints the app signs in with. A small HTTP server on the
 * loopback address that answers the GET calls the app's RemoteFetchTask makes (search, videos,
 * playlistItems, subscriptions, channels, playlists) and serves plain thumbnails itself, computing
 * every answer from one data file (youtube-data.json beside this file) of made-up channels, videos,
 * playlists and one user's subscriptions and likes. Calls for the user's own data (mine=true,
 * myRating) need an "Authorization: Bearer" token; the data file has one user, whom any bearer
 * token stands for.
 *
 * The app talks to it when the system property youtube.api.root holds getRootUrl().
 * Run alone: java stubs.youtube.YouTubeServer [port] [data file]
 */
package stubs.youtube;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The YouTube Data API and OAuth stand-in. Start with {@link #start(int)} (0 picks a free port),
 * point the app at {@link #getRootUrl()}, end with {@link #stop()}.
 */
public final class YouTubeServer {
    /** The data file, relative to the project folder. */
    public static final String DATA_FILE = "stubs/server/stubs/youtube/youtube-data.json";

    private static final int DEFAULT_PORT = 8095;
    private static final String API = "/youtube/v3/";
    private static final Comparator<JsonObject> NEWEST_FIRST =
            Comparator.comparing((JsonObject v) -> Instant.parse(str(v, "publishedAt"))).reversed();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String rootUrl;

    private final JsonObject user;
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> videos = new LinkedHashMap<>();
    private final Map<String, JsonObject> playlists = new LinkedHashMap<>();

    /** Authorization codes not yet exchanged, with the redirect URI they were given for. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> thumbnails = new ConcurrentHashMap<>();

    private YouTubeServer(int port, JsonObject data) throws IOException {
        user = data.getAsJsonObject("user");
        for (JsonElement e : data.getAsJsonArray("channels")) {
            channels.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("videos")) {
            videos.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("playlists")) {
            playlists.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "youtube-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the stand-in on 127.0.0.1 with the data file beside it; port 0 picks a free one. */
    public static YouTubeServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts the stand-in on 127.0.0.1 with the given data file (null: the one beside it). */
    public static YouTubeServer start(int port, Path dataFile) throws IOException {
        YouTubeServer youTubeServer = new YouTubeServer(port, loadData(dataFile));
        youTubeServer.server.start();
        return youTubeServer;
    }

    /** The value for the app's youtube.api.root setting, e.g. "http://127.0.0.1:8095/". */
    public String getRootUrl() {
        return rootUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        YouTubeServer youTubeServer = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("YouTube Data API stand-in at " + youTubeServer.getRootUrl()
                + " (run the app with -Dyoutube.api.root=" + youTubeServer.getRootUrl() + ")");
    }

    private static JsonObject loadData(Path dataFile) throws IOException {
        InputStream in = dataFile == null ? YouTubeServer.class.getResourceAsStream("youtube-data.json") : null;
        if (in == null) {
            in = Files.newInputStream(dataFile != null ? dataFile : Paths.get(DATA_FILE));
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    /** An error answered in the API's JSON error form. */
    private static final class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.equals("/o/oauth2/auth") && method.equals("GET")) {
                authorize(exchange, query);
            } else if (path.equals("/token") && method.equals("POST")) {
                token(exchange);
            } else if (path.startsWith("/thumbs/") && method.equals("GET")) {
                thumbnail(exchange, path);
            } else if (path.startsWith(API) && method.equals("GET")) {
                // Only GET is routed to the API here, so the insert, update and delete calls that
                // YouTube accepts with POST, PUT and DELETE get a 404 notFound error instead.
                sendJson(exchange, 200, api(exchange, path.substring(API.length()), query));
            } else {
                throw new ApiError(404, "notFound", "No such resource: " + method + " " + path);
            }
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject detail = new JsonObject();
            detail.addProperty("message", e.getMessage());
            detail.addProperty("domain", e.code == 401 ? "global" : "youtube.api");
            detail.addProperty("reason", e.reason);
            JsonArray errors = new JsonArray();
            errors.add(detail);
            error.add("errors", errors);
            JsonObject body = new JsonObject();
            body.add("error", error);
            sendJson(exchange, e.code, body);
        } catch (RuntimeException e) {
            sendText(exchange, 500, "Internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private JsonObject api(HttpExchange exchange, String resource, Map<String, List<String>> query)
            throws ApiError {
        // Only the presence of part is checked. Unknown part names pass and are ignored, whereas
        // YouTube answers them with a 400 error.
        Set<String> parts = values(query, "part");
        if (parts.isEmpty()) {
            throw new ApiError(400, "required", "Required parameter: part");
        }
        switch (resource) {
            case "search":
                return search(query);
            case "videos":
                return videoList(exchange, query, parts);
            case "playlistItems":
                return playlistItems(query, parts);
            case "subscriptions":
                return subscriptions(exchange, query, parts);
            case "channels":
                return channelList(query, parts);
            case "playlists":
                return playlistList(exchange, query, parts);
            default:
                throw new ApiError(404, "notFound", "Unknown resource: " + resource);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // YouTube Data API resources

    private JsonObject search(Map<String, List<String>> query) throws ApiError {
        // Only channelId, q, publishedBefore and order are read. The type, publishedAfter and
        // other search filters that YouTube supports have no effect here.
        String channelId = first(query, "channelId");
        String q = first(query, "q");
        Instant before = time(query, "publishedBefore");
        String order = first(query, "order") == null ? "relevance" : first(query, "order");
        final String[] words = q == null ? new String[0] : q.toLowerCase(Locale.ROOT).trim().split("\\s+");

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject video : videos.values()) {
            Instant published = Instant.parse(str(video, "publishedAt"));
            if ((channelId == null || channelId.equals(str(video, "channelId")))
                    && (q == null || relevance(video, words) > 0)
                    && (before == null || !published.isAfter(before))) {
                found.add(video);
            }
        }
        switch (order) {
            case "date":
                found.sort(NEWEST_FIRST);
                break;
            case "relevance":
                found.sort(Comparator.comparingInt((JsonObject v) -> -relevance(v, words)).thenComparing(NEWEST_FIRST));
                break;
            // YouTube also accepts the rating, title, videoCount and viewCount orders. Here any
            // order other than date or relevance is a 400 invalidOrder error.
            default:
                throw new ApiError(400, "invalidOrder", "Unsupported order: " + order);
        }
        JsonObject response = page("youtube#searchListResponse", found, query);
        JsonArray items = new JsonArray();
        for (JsonElement e : response.remove("items").getAsJsonArray()) {
            JsonObject video = e.getAsJsonObject();
            // Each result carries only kind, etag and id, whatever part asks for, and it is always
            // a video. YouTube adds a snippet when part=snippet and also returns channels and
            // playlists unless type=video narrows the search.
            JsonObject item = resource("youtube#searchResult", null);
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", str(video, "id"));
            item.add("id", id);
            items.add(item);
        }
        response.add("items", items);
        return response;
    }

    /**
     * 0 unless every query word occurs (as a substring, ignoring case) in the title, description or
     * channel title; else the sum over the words of 2 if in the title plus 1 if in the description
     * or channel title.
     */
    private int relevance(JsonObject video, String[] words) {
        int score = 0;
        String title = str(video, "title").toLowerCase(Locale.ROOT);
        String rest = (str(video, "description") + " " + str(channel(str(video, "channelId")), "title"))
                .toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!title.contains(word) && !rest.contains(word)) {
                return 0;
            }
            score += (title.contains(word) ? 2 : 0) + (rest.contains(word) ? 1 : 0);
        }
        return score;
    }

    private JsonObject videoList(HttpExchange exchange, Map<String, List<String>> query, Set<String> parts)
            throws ApiError {
        List<JsonObject> found = new ArrayList<>();
        JsonObject response;
        // The chart=mostPopular filter that YouTube offers is not served. Only id and myRating
        // select videos here.
        if (query.containsKey("id")) {
            Set<String> ids = values(query, "id");
            if (ids.size() > 50) {
                throw new ApiError(400, "invalidParameter", "At most 50 ids per request");
            }
            for (String id : ids) {
                if (videos.containsKey(id)) {
                    found.add(videos.get(id));
                }
            }
            response = resource("youtube#videoListResponse", null);
            response.add("pageInfo", pageInfo(found.size(), found.size()));
            response.add("items", toJsonArray(found));
        } else if (query.containsKey("myRating")) {
            requireUser(exchange);
            // Any myRating other than like, such as dislike, gives an empty list here, whereas
            // YouTube lists the user's disliked videos.
            if ("like".equals(first(query, "myRating"))) {
                for (JsonElement id : user.getAsJsonArray("likes")) {
                    found.add(videos.get(id.getAsString()));
                }
            }
            response = page("youtube#videoListResponse", found, query);
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected: id or myRating");
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : response.remove("items").getAsJsonArray()) {
            JsonObject video = e.getAsJsonObject();
            JsonObject item = resource("youtube#video", str(video, "id"));
            if (parts.contains("snippet")) {
                item.add("snippet", videoSnippet(video));
            }
            if (parts.contains("contentDetails")) {
                JsonObject details = new JsonObject();
                details.addProperty("duration", str(video, "duration"));
                // dimension and definition are fixed values here. Other contentDetails fields that
                // YouTube sends, such as caption and licensedContent, are left out.
                details.addProperty("dimension", "2d");
                details.addProperty("definition", "hd");
                item.add("contentDetails", details);
            }
            if (parts.contains("statistics")) {
                JsonObject statistics = new JsonObject();
                // Only viewCount is filled in. YouTube's statistics also carry likeCount and
                // commentCount where the video shows them.
                statistics.addProperty("viewCount", String.valueOf(video.get("views").getAsLong()));
                item.add("statistics", statistics);
            }
            items.add(item);
        }
        response.add("items", items);
        return response;
    }

    private JsonObject playlistItems(Map<String, List<String>> query, Set<String> parts) throws ApiError {
        String playlistId = first(query, "playlistId");
        if (playlistId == null) {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected: playlistId");
        }
        List<JsonObject> found = playlistVideos(playlistId);
        JsonObject response = page("youtube#playlistItemListResponse", found, query);
        int position = offset(query);
        String owner = playlists.containsKey(playlistId)
                ? str(playlists.get(playlistId), "channelId") : "UC" + playlistId.substring(2);
        JsonArray items = new JsonArray();
        for (JsonElement e : response.remove("items").getAsJsonArray()) {
            JsonObject video = e.getAsJsonObject();
            // The item id joins the playlist id and the video id with a dot, whereas YouTube's
            // playlist item ids are opaque strings.
            JsonObject item = resource("youtube#playlistItem", playlistId + "." + str(video, "id"));
            JsonObject resourceId = new JsonObject();
            resourceId.addProperty("kind", "youtube#video");
            resourceId.addProperty("videoId", str(video, "id"));
            if (parts.contains("snippet")) {
                JsonObject snippet = videoSnippet(video);
                snippet.addProperty("channelId", owner);
                snippet.addProperty("channelTitle", str(channel(owner), "title"));
                snippet.addProperty("playlistId", playlistId);
                snippet.addProperty("position", position);
                snippet.add("resourceId", resourceId);
                snippet.addProperty("videoOwnerChannelId", str(video, "channelId"));
                item.add("snippet", snippet);
            }
            if (parts.contains("contentDetails")) {
                JsonObject details = new JsonObject();
                details.addProperty("videoId", str(video, "id"));
                details.addProperty("videoPublishedAt", str(video, "publishedAt"));
                item.add("contentDetails", details);
            }
            position++;
            items.add(item);
        }
        response.add("items", items);
        return response;
    }

    /** A playlist's videos, or for an uploads playlist ("UU...") its channel's, newest first. */
    private List<JsonObject> playlistVideos(String playlistId) throws ApiError {
        List<JsonObject> found = new ArrayList<>();
        if (playlists.containsKey(playlistId)) {
            for (JsonElement id : playlists.get(playlistId).getAsJsonArray("videos")) {
                found.add(videos.get(id.getAsString()));
            }
        } else if (playlistId.startsWith("UU") && channels.containsKey("UC" + playlistId.substring(2))) {
            String channelId = "UC" + playlistId.substring(2);
            for (JsonObject video : videos.values()) {
                if (channelId.equals(str(video, "channelId"))) {
                    found.add(video);
                }
            }
            found.sort(NEWEST_FIRST);
        } else {
            throw new ApiError(404, "playlistNotFound", "Playlist not found: " + playlistId);
        }
        return found;
    }

    private JsonObject subscriptions(HttpExchange exchange, Map<String, List<String>> query, Set<String> parts)
            throws ApiError {
        // The channelId, id, mySubscribers and myRecentSubscribers filters that YouTube accepts
        // all get this error here.
        if (!"true".equals(first(query, "mine"))) {
            throw new ApiError(400, "missingRequiredParameter", "Only mine=true is served");
        }
        requireUser(exchange);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement id : user.getAsJsonArray("subscriptions")) {
            found.add(channel(id.getAsString()));
        }
        // Only alphabetical reorders the list. YouTube's default order, relevance, and its unread
        // order both keep the data file's order here.
        if ("alphabetical".equals(first(query, "order"))) {
            found.sort(Comparator.comparing((JsonObject c) -> str(c, "title").toLowerCase(Locale.ROOT)));
        }
        JsonObject response = page("youtube#subscriptionListResponse", found, query);
        JsonArray items = new JsonArray();
        for (JsonElement e : response.remove("items").getAsJsonArray()) {
            JsonObject channel = e.getAsJsonObject();
            String channelId = str(channel, "id");
            JsonObject item = resource("youtube#subscription", "sub." + channelId);
            if (parts.contains("snippet")) {
                JsonObject snippet = new JsonObject();
                // This snippet has no publishedAt, which YouTube's subscription snippet includes.
                snippet.addProperty("title", str(channel, "title"));
                snippet.addProperty("description", str(channel, "description"));
                JsonObject resourceId = new JsonObject();
                resourceId.addProperty("kind", "youtube#channel");
                resourceId.addProperty("channelId", channelId);
                snippet.add("resourceId", resourceId);
                snippet.addProperty("channelId", str(user, "channelId"));
                snippet.add("thumbnails", thumbnailDetails(channelId, true));
                item.add("snippet", snippet);
            }
            if (parts.contains("contentDetails")) {
                JsonObject details = new JsonObject();
                details.addProperty("totalItemCount", playlistVideos("UU" + channelId.substring(2)).size());
                // newItemCount is fixed at 0 here rather than counting the uploads the user has
                // not yet seen.
                details.addProperty("newItemCount", 0);
                details.addProperty("activityType", "all");
                item.add("contentDetails", details);
            }
            items.add(item);
        }
        response.add("items", items);
        return response;
    }

    private JsonObject channelList(Map<String, List<String>> query, Set<String> parts) throws ApiError {
        List<JsonObject> found = new ArrayList<>();
        // Only the id filter is served. The forHandle, forUsername and mine filters, which YouTube
        // accepts, get the 400 error below.
        if (query.containsKey("id")) {
            for (String id : values(query, "id")) {
                if (channels.containsKey(id)) {
                    found.add(channels.get(id));
                }
            }
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected: id");
        }
        JsonObject response = page("youtube#channelListResponse", found, query);
        JsonArray items = new JsonArray();
        for (JsonElement e : response.remove("items").getAsJsonArray()) {
            JsonObject channel = e.getAsJsonObject();
            String channelId = str(channel, "id");
            JsonObject item = resource("youtube#channel", channelId);
            // Only contentDetails, holding the uploads playlist id, is built. Snippet, statistics
            // and the other parts that YouTube returns are skipped even when asked for.
            if (parts.contains("contentDetails")) {
                JsonObject related = new JsonObject();
                related.addProperty("uploads", "UU" + channelId.substring(2));
                JsonObject details = new JsonObject();
                details.add("relatedPlaylists", related);
                item.add("contentDetails", details);
            }
            items.add(item);
        }
        response.add("items", items);
        return response;
    }

    private JsonObject playlistList(HttpExchange exchange, Map<String, List<String>> query, Set<String> parts)
            throws ApiError {
        List<JsonObject> found = new ArrayList<>();
        // Playlists by channelId or id, which YouTube serves, are refused here; only mine=true
        // works.
        if ("true".equals(first(query, "mine"))) {
            requireUser(exchange);
            for (JsonElement id : user.getAsJsonArray("playlists")) {
                found.add(playlists.get(id.getAsString()));
            }
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected: mine");
        }
        JsonObject response = page("youtube#playlistListResponse", found, query);
        JsonArray items = new JsonArray();
        for (JsonElement e : response.remove("items").getAsJsonArray()) {
            JsonObject playlist = e.getAsJsonObject();
            JsonArray ids = playlist.getAsJsonArray("videos");
            JsonObject item = resource("youtube#playlist", str(playlist, "id"));
            // The contentDetails part with itemCount, which YouTube returns for playlists, is
            // never added here.
            if (parts.contains("snippet")) {
                JsonObject snippet = new JsonObject();
                snippet.addProperty("channelId", str(playlist, "channelId"));
                snippet.addProperty("channelTitle", str(channel(str(playlist, "channelId")), "title"));
                snippet.addProperty("title", str(playlist, "title"));
                snippet.addProperty("description", str(playlist, "description"));
                if (ids.size() > 0) {
                    snippet.add("thumbnails", thumbnailDetails(ids.get(0).getAsString(), false));
                }
                item.add("snippet", snippet);
            }
            items.add(item);
        }
        response.add("items", items);
        return response;
    }

    private JsonObject videoSnippet(JsonObject video) {
        JsonObject snippet = new JsonObject();
        snippet.addProperty("publishedAt", str(video, "publishedAt"));
        snippet.addProperty("channelId", str(video, "channelId"));
        snippet.addProperty("title", str(video, "title"));
        snippet.addProperty("description", str(video, "description"));
        snippet.add("thumbnails", thumbnailDetails(str(video, "id"), false));
        snippet.addProperty("channelTitle", str(channel(str(video, "channelId")), "title"));
        return snippet;
    }

    /** Thumbnails served by this stand-in: square for channels, 4:3 and 16:9 for videos. */
    private JsonObject thumbnailDetails(String id, boolean square) {
        JsonObject details = new JsonObject();
        String[] names = {"default", "medium", "high"};
        int[][] sizes = square ? new int[][] {{88, 88}, {240, 240}, {800, 800}}
                : new int[][] {{120, 90}, {320, 180}, {480, 360}};
        for (int i = 0; i < names.length; i++) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", rootUrl + "thumbs/" + id + "/" + names[i] + ".png");
            thumbnail.addProperty("width", sizes[i][0]);
            thumbnail.addProperty("height", sizes[i][1]);
            details.add(names[i], thumbnail);
        }
        return details;
    }

    private JsonObject channel(String channelId) {
        JsonObject channel = channels.get(channelId);
        if (channel == null) {
            throw new IllegalStateException("Data file names an unknown channel: " + channelId);
        }
        return channel;
    }

    /** The user's own data needs a bearer token. */
    private void requireUser(HttpExchange exchange) throws ApiError {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-blank bearer value passes, because the token is not matched against those handed
        // out by token(). YouTube rejects unknown or expired tokens with a 401 error.
        if (authorization == null || !authorization.startsWith("Bearer ")
                || authorization.substring("Bearer ".length()).trim().isEmpty()) {
            throw new ApiError(401, "required", "Request is missing required authentication credential.");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Paging

    /** One page of the list: maxResults (0-50, default 5) items from the pageToken's offset. */
    private JsonObject page(String kind, List<JsonObject> all, Map<String, List<String>> query) throws ApiError {
        int maxResults = 5;
        if (first(query, "maxResults") != null) {
            try {
                maxResults = Integer.parseInt(first(query, "maxResults"));
            } catch (NumberFormatException e) {
                maxResults = -1;
            }
            if (maxResults < 0 || maxResults > 50) {
                throw new ApiError(400, "invalidParameter", "maxResults must be between 0 and 50");
            }
        }
        int offset = offset(query);
        int end = Math.min(all.size(), offset + maxResults);
        JsonObject response = resource(kind, null);
        if (end < all.size()) {
            response.addProperty("nextPageToken", pageToken(end));
        }
        if (offset > 0) {
            response.addProperty("prevPageToken", pageToken(Math.max(0, offset - maxResults)));
        }
        response.add("pageInfo", pageInfo(all.size(), maxResults));
        response.add("items", toJsonArray(offset >= all.size() ? new ArrayList<>() : all.subList(offset, end)));
        return response;
    }

    /** Page tokens are opaque to the client; here they carry the offset of the page. */
    private static String pageToken(int offset) {
        return "CAUQ" + Integer.toString(offset, 36).toUpperCase(Locale.ROOT);
    }

    private static int offset(Map<String, List<String>> query) throws ApiError {
        String pageToken = first(query, "pageToken");
        if (pageToken == null || pageToken.isEmpty()) {
            return 0;
        }
        try {
            if (pageToken.startsWith("CAUQ")) {
                return Integer.parseInt(pageToken.substring(4), 36);
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
    }

    private static JsonObject pageInfo(int totalResults, int resultsPerPage) {
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", totalResults);
        pageInfo.addProperty("resultsPerPage", resultsPerPage);
        return pageInfo;
    }

    private static JsonObject resource(String kind, String id) {
        JsonObject object = new JsonObject();
        object.addProperty("kind", kind);
        object.addProperty("etag", Integer.toHexString((kind + id).hashCode()));
        if (id != null) {
            object.addProperty("id", id);
        }
        return object;
    }

    // ---------------------------------------------------------------------------------------------
    // OAuth 2.0

    /**
     * The authorize page: the data file has one user, who consents at once, so the browser is sent
     * straight back to redirect_uri with a one-time code and the caller's state.
     */
    private void authorize(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        String redirectUri = first(query, "redirect_uri");
        // client_id is only required to be present. It is not checked against registered clients,
        // and redirect_uri is not checked against the client's registered redirect URIs, as
        // Google's endpoint does.
        if (first(query, "client_id") == null || redirectUri == null || first(query, "scope") == null
                || !"code".equals(first(query, "response_type"))) {
            sendText(exchange, 400, "invalid_request: client_id, redirect_uri, scope and response_type=code are needed");
            return;
        }
        String code = "4/" + UUID.randomUUID();
        codes.put(code, redirectUri);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code)
                + (first(query, "state") != null ? "&state=" + encode(first(query, "state")) : "")
                + "&scope=" + encode(first(query, "scope"));
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    /** Exchanges a code, or a refresh token, for a new access token. */
    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> form = parseQuery(body);
        String grantType = first(form, "grant_type");
        String refreshToken = null;
        if ("authorization_code".equals(grantType)) {
            String redirectUri = codes.remove(String.valueOf(first(form, "code")));
            if (redirectUri == null || !redirectUri.equals(first(form, "redirect_uri"))) {
                sendOAuthError(exchange, "invalid_grant");
                return;
            }
            // A refresh token is issued on every code exchange here, whereas Google returns one
            // only when the authorize request asked for access_type=offline.
            refreshToken = "1//" + UUID.randomUUID();
            refreshTokens.add(refreshToken);
        } else if ("refresh_token".equals(grantType)) {
            if (!refreshTokens.contains(String.valueOf(first(form, "refresh_token")))) {
                sendOAuthError(exchange, "invalid_grant");
                return;
            }
        } else {
            sendOAuthError(exchange, "unsupported_grant_type");
            return;
        }
        // Only the presence of client_id is checked and client_secret is never read, whereas
        // Google's token endpoint authenticates the client.
        if (first(form, "client_id") == null) {
            sendOAuthError(exchange, "invalid_client");
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("access_token", "ya29." + UUID.randomUUID());
        response.addProperty("expires_in", 3599);
        if (refreshToken != null) {
            response.addProperty("refresh_token", refreshToken);
        }
        // Google's token response also names the granted scope; this one does not.
        response.addProperty("token_type", "Bearer");
        sendJson(exchange, 200, response);
    }

    private void sendOAuthError(HttpExchange exchange, String error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        sendJson(exchange, 400, body);
    }

    // ---------------------------------------------------------------------------------------------
    // Thumbnails

    /** A plain PNG in one colour worked out from the id: /thumbs/ID/SIZE.png. */
    private void thumbnail(HttpExchange exchange, String path) throws IOException, ApiError {
        String[] segments = path.split("/");
        if (segments.length != 4 || !segments[3].endsWith(".png")) {
            throw new ApiError(404, "notFound", "No such thumbnail: " + path);
        }
        final String id = segments[2];
        final boolean square = channels.containsKey(id);
        if (!square && !videos.containsKey(id)) {
            throw new ApiError(404, "notFound", "No such thumbnail: " + path);
        }
        final int index = Arrays.asList("default.png", "medium.png", "high.png").indexOf(segments[3]);
        if (index < 0) {
            throw new ApiError(404, "notFound", "No such thumbnail: " + path);
        }
        byte[] png = thumbnails.computeIfAbsent(id + "/" + index, key -> {
            int[][] sizes = square ? new int[][] {{88, 88}, {240, 240}, {800, 800}}
                    : new int[][] {{120, 90}, {320, 180}, {480, 360}};
            BufferedImage image = new BufferedImage(sizes[index][0], sizes[index][1], BufferedImage.TYPE_INT_RGB);
            // Thumbnails here are PNGs in one colour, drawn on first request and cached in
            // thumbnails, whereas YouTube serves JPEG frames from its image host.
            int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.45f, 0.8f);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> list = query.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** A list parameter: every value, each split at commas and trimmed. */
    private static Set<String> values(Map<String, List<String>> query, String name) {
        Set<String> result = new LinkedHashSet<>();
        for (String value : query.getOrDefault(name, new ArrayList<>())) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }

    private static Instant time(Map<String, List<String>> query, String name) throws ApiError {
        String value = first(query, name);
        if (value == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "invalidParameter", "Invalid " + name + ": " + value);
        }
    }

    private static String str(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static JsonArray toJsonArray(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object);
        }
        return array;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
