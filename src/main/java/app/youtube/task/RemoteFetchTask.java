/*
 * Runs one YouTube Data API query on an AsyncTask worker thread and hands the result to a caller's
 * callback. Each nested loader implements QueueCallback. The task calls load() on the worker
 * thread, where the loader fills its own result list through the static youtube client.
 * onPostExecute then calls onComplete(), which passes that list to the loader's ResultCallback on
 * the main thread. All loaders use the client built by the most recent RemoteFetchTask
 * constructor, and several store a next-page token in VideoQueue.nextPageToken so a later loader
 * can continue from it.
 */
package app.youtube.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.log.AppData;
import app.log.YouTubeAuth;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.garlevel.remote.database.Playlist;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.database.Video;

public class RemoteFetchTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Sent with every request that calls setKey; the channels and subscriptions requests in
     * PlaylistDetailsLoader do not call it.
     */
    private static final String CLIENT_AUTH_KEY = "YOUR_API_KEY";

    /**
     * Static, so each constructor replaces the client for every loader, including loaders of tasks
     * already running; a loader reads it only when its load() runs, so a task must have been
     * constructed before any load() call.
     */
    private static YouTube youtube;
    /**
     * Supplies both the work (load) and the delivery (onComplete, onError); doInBackground and
     * onPostExecute call it without a null check.
     */
    private QueueCallback listener;

    public RemoteFetchTask(QueueCallback listener) {
        // The default initializer does nothing to each request.
        this(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
            }
        }, listener);
    }

    /**
     * The initializer is applied to every request the built client makes. The root URL comes from
     * YouTubeAuth.getRootUrl() instead of the library default.
     */
    public RemoteFetchTask(HttpRequestInitializer initializer, QueueCallback listener) {
        this.listener = listener;

        youtube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), initializer)
                .setApplicationName("Youtube-Remote").setRootUrl(YouTubeAuth.getRootUrl()).build();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If load() throws UserRecoverableAuthIOException, onError runs and the task still finishes
        // normally, so onComplete follows with whatever results were gathered before the throw.
        try {
            // Runs on the worker thread, so the loaders' blocking execute() calls never touch the
            // main thread.
            listener.load();
        } catch (UserRecoverableAuthIOException error) {
            // Called on the worker thread, not the main thread, so a ResultCallback that updates
            // views from onError has to switch threads itself.
            listener.onError(error);
            AppData.logError("UserRecoverableAuthIOException occurred");
            error.printStackTrace();
        } catch (Exception e) {
            AppData.logError("*** AsyncTask Exception ***");
            AppData.logError(e.getMessage());
            AppData.logError(e.getClass().getCanonicalName());
            e.printStackTrace();
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
            // onComplete never runs and the callback receives neither a result nor an error for
            // these failures.
            this.cancel(true);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the main thread, and only when the task was not cancelled.
        listener.onComplete();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Fetches details for a list of video ids and yields exactly one Video per input id, in input
     * order.
     */
    public final static class VideoDetailsLoader implements QueueCallback {
        private List<String> videoIds;
        private ResultCallback<List<Video>> callback;
        /**
         * Never cleared, so running load() twice on the same loader appends a second copy of the
         * results.
         */
        private ArrayList<Video> results;

        public VideoDetailsLoader(List<String> videoIds, ResultCallback<List<Video>> callback) {
            this.videoIds = videoIds;
            this.callback = callback;
            this.results = new ArrayList<>();
        }

        @Override
        public void load() throws IOException {
            // Batches of 50 ids per request; for example, 120 ids give ceil(2.4) = 3 pages. An
            // empty list gives 0 pages, no request and an empty result.
            int totalVideoIdPages = (int) Math.ceil((double) videoIds.size() / 50);

            for (int k = 0; k < totalVideoIdPages; k++) {
                // With 120 ids, page k = 2 computes end = 150, which is clamped to 120, so the
                // last batch is subList(100, 120).
                int end = (k + 1) * 50;
                if (end > videoIds.size()) {
                    end = videoIds.size();
                }

                List<String> subset = videoIds.subList(k * 50, end);
                // The batch is sent as one comma-joined value, at most 50 ids, which matches
                // setMaxResults(50).
                String joinedIds = TextUtils.join(",", subset);

                VideoListResponse response = youtube.videos().list(Arrays.asList("snippet, contentDetails, statistics"))
                        .setKey(CLIENT_AUTH_KEY)
                        .setId(Arrays.asList(joinedIds))
                        .setMaxResults(50L)
                        .execute();

                // Indexing the response by id lets the loop below emit results in the order of
                // subset rather than in response order.
                Map<String, Video> items = Video.mapByVideoId(response.getItems());

                // Each input id adds one entry, duplicates included, so results.size() ends equal
                // to videoIds.size(). Ids with no returned item get Video.placeholder(), which
                // keeps positions aligned with videoIds.
                for (String videoId : subset) {
                    if (items.containsKey(videoId)) {
                        results.add(items.get(videoId));
                    } else {
                        results.add(Video.placeholder());
                    }
                }
            }
        }

        @Override
        public void onComplete() {
            callback.onResult(results);
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            callback.onError(error);
        }
    }

    /**
     * Fetches a single page of up to 7 videos that the signed-in user rated "like".
     */
    public final static class LikedVideosLoader implements QueueCallback {
        private String pageToken;
        private ResultCallback<List<Video>> callback;
        private ArrayList<Video> results;

        public LikedVideosLoader(String pageToken, ResultCallback<List<Video>> callback) {
            this.pageToken = pageToken;
            this.callback = callback;
            this.results = new ArrayList<>();

        }

        @Override
        public void onComplete() {
            callback.onResult(results);
        }

        @Override
        public void load() throws IOException {
            YouTube.Videos.List request = youtube.videos().list(Arrays.asList("snippet, contentDetails, statistics"))
                    .setKey(CLIENT_AUTH_KEY)
                    .setMyRating("like")
                    .setMaxResults(7L);

            // A null or empty token requests the first page.
            if (pageToken != null && !pageToken.isEmpty()) {
                request.setPageToken(pageToken);
            }

            VideoListResponse res = request.execute();
            List<com.google.api.services.youtube.model.Video> items = res.getItems();
            // Overwrites the shared static field with the response's next page token, replacing whatever an
            // earlier load stored there.
            VideoQueue.nextPageToken = res.getNextPageToken();

            // Keeps the response order; a page with no items leaves results empty, but the token
            // is still stored above.
            for (com.google.api.services.youtube.model.Video item : items) {
                results.add(Video.fromItem(item));
            }
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            callback.onError(error);
        }
    }

    /**
     * Collects the video id of every item in a playlist, following next-page tokens until the last
     * page.
     */
    public final static class PlaylistPagingLoader implements QueueCallback {
        private String playlistId;

        private ResultCallback<List<String>> callback;

        private ArrayList<String> results;

        public PlaylistPagingLoader(String playlistId, ResultCallback<List<String>> callback) {
            this.playlistId = playlistId;
            this.callback = callback;

            this.results = new ArrayList<>();
        }

        @Override
        public void onComplete() {
            callback.onResult(results);
        }

        @Override
        public void load() throws IOException {
            YouTube.PlaylistItems.List request = youtube.playlistItems().list(Arrays.asList("snippet, contentDetails"))
                    .setKey(CLIENT_AUTH_KEY)
                    .setPlaylistId(playlistId)
                    .setMaxResults(50L);

            // The same request object is reused, with only its page token changed. Each pass
            // fetches up to 50 items. TextUtils.isEmpty ends the loop on a null or an empty token.
            while (true) {
                PlaylistItemListResponse response = request.execute();
                List<PlaylistItem> items = response.getItems();

                for (PlaylistItem item : items) {
                    // Ids are appended page by page, so results keep the playlist order across
                    // pages.
                    results.add(item.getSnippet().getResourceId().getVideoId());
                }

                String nextToken = response.getNextPageToken();

                if (TextUtils.isEmpty(nextToken)) {
                    break;
                }

                request.setPageToken(nextToken);
            }
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            callback.onError(error);
        }
    }

    /**
     * Lists every subscription, then looks up each channel's uploads playlist through mapUploadPlaylists.
     * The supplied dialog is updated from the worker thread as the pages arrive.
     */
    public final static class PlaylistDetailsLoader implements QueueCallback {
        /**
         * Touched from the worker thread. Max is the subscription count, progress is the index of
         * the subscription being built, and secondary progress counts channels whose uploads
         * lookup has finished.
         */
        private ProgressDialog progressDialog;
        private ResultCallback<List<Subscription>> callback;

        /**
         * Filled only by the final loop of load(), in the order the subscriptions were listed.
         */
        private ArrayList<Subscription> items;

        public PlaylistDetailsLoader(
                ProgressDialog progressDialog,
                ResultCallback<List<Subscription>> callback
        ) {
            this.callback = callback;
            this.items = new ArrayList<>();

            this.progressDialog = progressDialog;
        }

        /**
         * Maps each channel id to its uploads playlist id, querying channels in batches of 50.
         * With 130 ids the batches are 0–50, 50–100 and 100–130, and secondary progress rises by
         * 50, 50 and 30. A channel missing from every response gets no key.
         */
        private HashMap<String, String> mapUploadPlaylists(List<String> channelIds) throws IOException {
            HashMap<String, String> uploadPlaylists = new HashMap<>();
            int totalPages = (int) Math.ceil((double) channelIds.size() / 50);

            for (int k = 0; k < totalPages; k++) {
                int end = (k + 1) * 50;
                if (end > channelIds.size()) {
                    end = channelIds.size();
                }

                List<String> subset = channelIds.subList(k * 50, end);

                String joinedIds = TextUtils.join(",", subset);
                // Logs the full id list, not just this batch, once per batch.
                AppData.logError(TextUtils.join(",", channelIds));


                YouTube.Channels.List request = youtube.channels().list(Arrays.asList("contentDetails"))
                        .setId(Arrays.asList(joinedIds))
                        .setMaxResults(50L);


                // Follows response pages within one batch. Secondary progress is added once, after
                // the batch's last page, so it counts requested ids, not returned channels.
                while (true) {
                    ChannelListResponse response = request.execute();
                    List<com.google.api.services.youtube.model.Channel> details = response.getItems();

                    for (com.google.api.services.youtube.model.Channel item : details) {
                        // A channel id seen twice keeps the value from its last occurrence.
                        uploadPlaylists.put(item.getId(), item.getContentDetails().getRelatedPlaylists().getUploads());
                    }

                    String nextToken = response.getNextPageToken();

                    if (TextUtils.isEmpty(nextToken)) {
                        progressDialog.setSecondaryProgress(progressDialog.getSecondaryProgress() + subset.size());
                        break;
                    }

                    request.setPageToken(nextToken);
                }
            }

            return uploadPlaylists;
        }

        @Override
        public void onComplete() {
            callback.onResult(items);
        }

        @Override
        public void load() throws IOException {
            List<com.google.api.services.youtube.model.Subscription> subscriptions = new ArrayList<>();
            // The alphabetical order requested here becomes the order of the final Subscription
            // list.
            YouTube.Subscriptions.List request = youtube.subscriptions().list(Arrays.asList("snippet, contentDetails"))
                    .setMine(true)
                    .setMaxResults(50L)
                    .setOrder("alphabetical");


            while (true) {
                SubscriptionListResponse response = request.execute();

                subscriptions.addAll(response.getItems());

                // The max is raised after every page, so the bar's range grows as pages arrive;
                // pages of 50 and then 20 items set it to 50, then 70.
                progressDialog.setMax(subscriptions.size());

                String nextToken = response.getNextPageToken();

                if (TextUtils.isEmpty(nextToken)) {
                    break;
                }

                request.setPageToken(nextToken);
            }

            // One id per subscription, in the same order, so the channel lookup covers every
            // subscription.
            List<String> ids = new ArrayList<>();

            for (com.google.api.services.youtube.model.Subscription item : subscriptions) {
                ids.add(item.getSnippet().getResourceId().getChannelId());

            }

            // Keys are the same channel ids used below, so each subscription can be looked up.
            HashMap<String, String> channelUploadPlaylists = mapUploadPlaylists(ids);

            for (int i = 0; i < subscriptions.size(); i++) {
                com.google.api.services.youtube.model.Subscription item = subscriptions.get(i);

                // Zero-based, so the last value set is subscriptions.size() - 1, one short of the
                // max.
                progressDialog.setProgress(i);

                String id = item.getSnippet().getResourceId().getChannelId();
                String title = item.getSnippet().getTitle();
                // Null when the channel lookup returned nothing for this id; the Subscription is
                // still added with a null uploads id.
                String uploadsId = channelUploadPlaylists.get(id);
                String thumb = item.getSnippet().getThumbnails().getDefault().getUrl();

                items.add(new Subscription(id, title, uploadsId, thumb));

                AppData.logError(title);
            }
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            callback.onError(error);
        }
    }

    /**
     * Lists the signed-in user's own playlists as id and title pairs. It reads only the first
     * response page of up to 50, with no next-page handling.
     */
    public final static class ChannelLoader implements QueueCallback {

        private ResultCallback<List<Playlist>> callback;

        private ArrayList<Playlist> results;

        public ChannelLoader(ResultCallback<List<Playlist>> callback) {
            this.callback = callback;

            this.results = new ArrayList<>();
        }

        @Override
        public void onComplete() {
            callback.onResult(results);
        }

        @Override
        public void load() throws IOException {
            PlaylistListResponse response = youtube.playlists().list(Arrays.asList("snippet"))
                    .setKey(CLIENT_AUTH_KEY)
                    .setMine(true)
                    .setMaxResults(50L)
                    .execute();
            List<com.google.api.services.youtube.model.Playlist> items = response.getItems();

            for (com.google.api.services.youtube.model.Playlist item : items) {
                results.add(new Playlist(item.getId(), item.getSnippet().getTitle()));
            }
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            callback.onError(error);
        }
    }

    /**
     * Lists the video ids of one channel, newest first, optionally only those published before a
     * given time.
     */
    public final static class SearchLoader implements QueueCallback {

        private ResultCallback<List<String>> callback;

        /**
         * Starts at 7 and can be changed through setMaxResults.
         */
        private Long maxResults;
        private ArrayList<String> results;
        private String channelId;
        private DateTime publishedBefore;

        public SearchLoader(String channelId, DateTime publishedBefore, ResultCallback<List<String>> callback) {
            this.channelId = channelId;
            this.callback = callback;
            this.publishedBefore = publishedBefore;

            this.results = new ArrayList<>();
            this.maxResults = 7L;
        }

        /**
         * Returns this so it can be chained after the constructor. It must be called before the
         * task runs, because load() reads the field when it builds the request.
         */
        public SearchLoader setMaxResults(Long maxResults) {
            this.maxResults = maxResults;

            return this;
        }

        @Override
        public void onComplete() {
            callback.onResult(results);
        }

        @Override
        public void load() throws IOException {
            YouTube.Search.List request = youtube.search().list(Arrays.asList("id"))
                    .setKey(CLIENT_AUTH_KEY)
                    .setChannelId(channelId)
                    .setOrder("date")
                    .setType(Arrays.asList("video"))
                    .setMaxResults(maxResults);

            // Without publishedBefore the request carries no time bound.
            if (publishedBefore != null) {
                // Sends a time one millisecond before publishedBefore. The caller's DateTime itself
                // is left unchanged.
                request.setPublishedBefore(new DateTime(publishedBefore.getValue() - 1).toStringRfc3339());
            }

            // Unlike the paged loaders, this one stores no token in VideoQueue.nextPageToken.
            SearchListResponse response = request.execute();
            List<SearchResult> items = response.getItems();

            for (SearchResult item : items) {
                results.add(item.getId().getVideoId());
            }
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            callback.onError(error);
        }
    }

    /**
     * Searches all videos matching query, ordered by relevance, 10 per page, starting from
     * pageToken when one is given.
     */
    public final static class TopVideoLoader implements QueueCallback {
        private String query;
        private String pageToken;

        private ResultCallback<List<String>> callback;

        private ArrayList<String> results;

        public TopVideoLoader(String query, String pageToken, ResultCallback<List<String>> callback) {
            this.query = query;
            this.callback = callback;
            this.pageToken = pageToken;

            this.results = new ArrayList<>();
        }

        @Override
        public void onComplete() {
            callback.onResult(results);
        }

        @Override
        public void load() throws IOException {
            YouTube.Search.List request = youtube.search().list(Arrays.asList("id"))
                    .setKey(CLIENT_AUTH_KEY)
                    .setQ(query)
                    .setOrder("relevance")
                    .setType(Arrays.asList("video"))
                    .setMaxResults(10L);

            // A null or empty token requests the first page.
            if (pageToken != null && !pageToken.isEmpty()) {
                request.setPageToken(pageToken);
            }

            SearchListResponse response = request.execute();
            List<SearchResult> items = response.getItems();

            for (SearchResult item : items) {
                // The request is limited to type video, so each result's id carries a video id.
                results.add(item.getId().getVideoId());
            }

            // Assigned after the results are collected. A throw from execute() leaves the field as it
            // was.
            VideoQueue.nextPageToken = response.getNextPageToken();
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            callback.onError(error);
        }
    }

    /**
     * Fetches one page only, starting at pageToken if one is given. Further pages need a new
     * loader using the next page token stored in VideoQueue.nextPageToken.
     */
    public final static class PlaylistVideosLoader implements QueueCallback {
        /**
         * Null or empty means the first page of the playlist.
         */
        private String pageToken;
        private String playlistId;

        private ResultCallback<List<String>> callback;

        /**
         * Passed unchanged as the request's page size.
         */
        private Long maxResults;
        private ArrayList<String> results;

        public PlaylistVideosLoader(String playlistId, Long maxResults, String pageToken, ResultCallback<List<String>> callback) {
            this.playlistId = playlistId;
            this.callback = callback;
            this.pageToken = pageToken;
            this.maxResults = maxResults;

            this.results = new ArrayList<>();
        }

        @Override
        public void onComplete() {
            callback.onResult(results);
        }

        @Override
        public void load() throws IOException {
            YouTube.PlaylistItems.List request = youtube.playlistItems().list(Arrays.asList("snippet, contentDetails"))
                    .setKey(CLIENT_AUTH_KEY)
                    .setPlaylistId(playlistId)
                    .setMaxResults(maxResults);

            if (pageToken != null && !pageToken.isEmpty()) {
                request.setPageToken(pageToken);
            }

            // If this throws, VideoQueue.nextPageToken keeps its earlier value and results stay
            // empty.
            PlaylistItemListResponse response = request.execute();
            List<PlaylistItem> items = response.getItems();

            for (PlaylistItem item : items) {
                results.add(item.getSnippet().getResourceId().getVideoId());
            }

            // Overwrites the shared token on every successful load. The last page has no next
            // token, so the value stored then is whatever getNextPageToken() returns for it.
            VideoQueue.nextPageToken = response.getNextPageToken();
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            callback.onError(error);
        }
    }
}
