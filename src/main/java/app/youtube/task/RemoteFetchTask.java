package app.youtube.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.log.AppData;

import e.b.b.a.c.d.a.b.a.d_2;
import e.b.b.a.d.m;
import e.b.b.a.d.o;
import e.b.b.a.f.l_2;
import e.b.b.b.a.c.a0;
import e.b.b.b.a.c.b1;
import e.b.b.b.a.c.c0;
import e.b.b.b.a.c.f0;
import e.b.b.b.a.c.l0;
import e.b.b.b.a.c.m0;
import e.b.b.b.a.c.o0;
import e.b.b.b.a.c.q0;
import e.b.b.b.a.c.w0;
import e.b.b.b.a.c.y;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.garlevel.remote.database.Playlist;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.database.Video;

/**
 * Runs one QueueCallback off the main thread and reports to it afterwards. Whether onComplete runs
 * depends on how load() ended (see doInBackground).
 */
public class RemoteFetchTask extends AsyncTask<Void, Integer, Void> {
    private static final String CLIENT_AUTH_KEY = "YOUR_API_KEY";

    /**
     * Static and replaced by every constructor, so all loaders use the client built by the most
     * recently created task.
     */
    private static e.b.b.b.a.a youtube;
    private QueueCallback listener;

    public RemoteFetchTask(QueueCallback listener) {
        // The default initializer's a(m) does nothing to each request.
        this(new o() {
            @Override
            public void a(m request) {
            }
        }, listener);
    }

    public RemoteFetchTask(o initializer, QueueCallback listener) {
        this.listener = listener;

        youtube = new e.b.b.b.a.a.a_2(e.b.b.a.b.a.b.a.a(), e.b.b.a.e.j.a.a(), initializer)
                .a_6("Youtube-Remote").a();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If load() throws d_2, onError runs and the task still finishes normally, so onComplete
        // follows with whatever results were gathered before the throw.
        try {
            listener.load();
        } catch (d_2 error) {
            listener.onError(error);
            AppData.logError("UserRecoverableAuthIOException occurred");
            error.printStackTrace();
        } catch (Exception e) {
            AppData.logError("*** AsyncTask Exception ***");
            AppData.logError(e.getMessage());
            AppData.logError(e.getClass().getCanonicalName());
            e.printStackTrace();
            this.cancel(true);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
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
     * Returns one Video per requested id, in input order. Duplicate ids repeat the same entry, and
     * ids with no match get a placeholder, so positions line up with the input. Results are never
     * cleared, so a second load() appends to the first.
     */
    public final static class VideoDetailsLoader implements QueueCallback {
        private List<String> videoIds;
        private ResultCallback<List<Video>> callback;
        private ArrayList<Video> results;

        public VideoDetailsLoader(List<String> videoIds, ResultCallback<List<Video>> callback) {
            this.videoIds = videoIds;
            this.callback = callback;
            this.results = new ArrayList<>();
        }

        @Override
        public void load() throws IOException {
            // The ids are split into batches of 50. For 120 ids this gives ceil(2.4) = 3 batches:
            // [0,50), [50,100) and [100,120). An empty list gives 0 batches and sends no request.
            int totalVideoIdPages = (int) Math.ceil((double) videoIds.size() / 50);

            for (int k = 0; k < totalVideoIdPages; k++) {
                int k2 = k + 1;

                int min = k2 * 50;
                // Clamps the last batch's end so subList does not go past the list size.
                if (min > videoIds.size()) {
                    min = videoIds.size();
                }

                List<String> subset = videoIds.subList(k * 50, min);
                String videoIds = TextUtils.join(",", subset);

                b1 response = youtube.l().a("snippet, contentDetails, statistics")
                        .a_5(CLIENT_AUTH_KEY)
                        .b(videoIds)
                        .a(50L)
                        .l();

                // Matches by id rather than by position, so missing or reordered response items do
                // not shift the results.
                Map<String, Video> items = Video.mapByVideoId(response.c());

                for (String videoId : subset) {
                    if (items.containsKey(videoId)) {
                        results.add(items.get((videoId)));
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
        public void onError(d_2 error) {
            callback.onError(error);
        }
    }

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
            e.b.b.b.a.a.g_2.a_2 request = youtube.l().a("snippet, contentDetails, statistics")
                    .a_5(CLIENT_AUTH_KEY)
                    .c("like")
                    .a(7L);

            // A null or empty token leaves the request at its first page.
            if (pageToken != null && !pageToken.isEmpty()) {
                request.d(pageToken);
            }

            b1 res = request.l();
            List<w0> items = res.c();
            // Overwrites the shared static field with the response's d(), replacing whatever an
            // earlier load stored there.
            VideoQueue.currentVideoId = res.d();

            for (w0 item : items) {
                results.add(Video.fromItem(item));
            }
        }

        @Override
        public void onError(d_2 error) {
            callback.onError(error);
        }
    }

    /**
     * Follows page tokens until none is returned, collecting ids from the whole playlist. Results
     * are never cleared, so this loader is single-use.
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
            e.b.b.b.a.a.c_2.a_2 request = youtube.h().a("snippet, contentDetails")
                    .a_5(CLIENT_AUTH_KEY)
                    .c(playlistId)
                    .a(50L);

            while (true) {
                c0 response = request.l();
                List<a0> items = response.c();

                for (a0 item : items) {
                    results.add(item.c().c().d());
                }

                String nextToken = response.d();

                // Both null and "" end the loop. Paging continues only while a non-empty token
                // comes back.
                if (TextUtils.isEmpty(nextToken)) {
                    break;
                }

                request.b(nextToken);
            }
        }

        @Override
        public void onError(d_2 error) {
            callback.onError(error);
        }
    }

    /**
     * Lists every subscription, then looks up a value for each one's id through mapVideoChannels.
     * The supplied dialog is updated from the worker thread as the pages arrive.
     */
    public final static class PlaylistDetailsLoader implements QueueCallback {
        private ProgressDialog progressDialog;
        private ResultCallback<List<Subscription>> callback;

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
         * Looks ids up in batches of 50, as in VideoDetailsLoader, and follows page tokens within
         * each batch. Ids absent from every response get no key in the map.
         */
        private HashMap<String, String> mapVideoChannels(List<String> videoIds) throws IOException {
            HashMap<String, String> items = new HashMap<>();
            int totalPages = (int) Math.ceil((double) videoIds.size() / 50);

            for (int k = 0; k < totalPages; k++) {
                int k2 = k + 1;

                int min = k2 * 50;
                if (min > videoIds.size()) {
                    min = videoIds.size();
                }

                List<String> subset = videoIds.subList(k * 50, min);

                String joinedIds = TextUtils.join(",", subset);
                AppData.logError(TextUtils.join(",", videoIds));


                e.b.b.b.a.a.b.a_2 request = youtube.g().a("contentDetails")
                        .b(joinedIds)
                        .a(50L);


                while (true) {
                    e.b.b.b.a.c.i_2 response = request.l();
                    List<e.b.b.b.a.c.b> details = response.c();

                    for (e.b.b.b.a.c.b item : details) {
                        items.put(item.d(), item.c().c().c());
                    }

                    String nextToken = response.d();

                    if (TextUtils.isEmpty(nextToken)) {
                        // Secondary progress advances only once a batch has no more pages, by that
                        // batch's size. For 120 ids it ends at 50 + 50 + 20 = 120.
                        progressDialog.setSecondaryProgress(progressDialog.getSecondaryProgress() + subset.size());
                        break;
                    }

                    request.c(nextToken);
                }
            }

            return items;
        }

        @Override
        public void onComplete() {
            callback.onResult(items);
        }

        @Override
        public void load() throws IOException {
            List<o0> tmp = new ArrayList<>();
            e.b.b.b.a.a.f_2.a_2 request = youtube.k().a("snippet, contentDetails")
                    .a(true)
                    .a(50L)
                    .b("alphabetical");


            while (true) {
                q0 tRes = request.l();

                tmp.addAll(tRes.c());

                // The maximum grows with each page, so the bar is rescaled until the last page
                // sets it to the full subscription count.
                progressDialog.setMax(tmp.size());

                String nextToken = tRes.d();

                if (TextUtils.isEmpty(nextToken)) {
                    break;
                }

                request.c(nextToken);
            }

            List<String> ids = new ArrayList<>();

            for (o0 item : tmp) {
                ids.add(item.c().c().c());

            }

            // Keys are the same item.c().c().c() values used as ids below, so each subscription
            // can be looked up.
            HashMap<String, String> channelUploadPlaylists = mapVideoChannels(ids);

            for (int i = 0; i < tmp.size(); i++) {
                o0 item = tmp.get(i);

                progressDialog.setProgress(i);

                String id = item.c().c().c();
                String title = item.c().e();
                // This is null when the lookup returned nothing for this id, and the Subscription
                // is built with null.
                String uploadsId = channelUploadPlaylists.get(id);
                String thumb = item.c().d().c().c();

                items.add(new Subscription(id, title, uploadsId, thumb));

                AppData.logError(title);
            }
        }

        @Override
        public void onError(d_2 error) {
            callback.onError(error);
        }
    }

    /**
     * Makes a single request with no token loop, so only the first page of playlists is returned.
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
            f0 response = youtube.i().a("snippet")
                    .a_5(CLIENT_AUTH_KEY)
                    .a(true)
                    .a(50L)
                    .l();
            List<y> items = response.c();

            for (y item : items) {
                results.add(new Playlist(item.c(), item.d().c()));
            }
        }

        @Override
        public void onError(d_2 error) {
            callback.onError(error);
        }
    }

    /**
     * maxResults defaults to 7 until setMaxResults is called. setMaxResults returns this so calls
     * can be chained.
     */
    public final static class SearchLoader implements QueueCallback {

        private ResultCallback<List<String>> callback;

        private Long maxResults;
        private ArrayList<String> results;
        private String query;
        private l_2 publishedAfter;

        public SearchLoader(String query, l_2 publishedAfter, ResultCallback<List<String>> callback) {
            this.query = query;
            this.callback = callback;
            this.publishedAfter = publishedAfter;

            this.results = new ArrayList<>();
            this.maxResults = 7L;
        }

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
            e.b.b.b.a.a.e_2.a_2 request = youtube.j().a("id")
                    .a_5(CLIENT_AUTH_KEY)
                    .b(query)
                    .c("date")
                    .f("video")
                    .a(maxResults);

            // Without publishedAfter the request carries no time bound.
            if (publishedAfter != null) {
                // Sends a value one below publishedAfter.a(). The caller's l_2 object itself is
                // left unchanged.
                request.a(new l_2(publishedAfter.a() - 1));
            }

            l0 response = request.l();
            List<m0> items = response.c();

            for (m0 item : items) {
                results.add(item.c().d());
            }
        }

        @Override
        public void onError(d_2 error) {
            callback.onError(error);
        }
    }

    public final static class TopVideoLoader implements QueueCallback {
        private String channelId;
        private String pageToken;

        private ResultCallback<List<String>> callback;

        private ArrayList<String> results;

        public TopVideoLoader(String channelId, String pageToken, ResultCallback<List<String>> callback) {
            this.channelId = channelId;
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
            e.b.b.b.a.a.e_2.a_2 request = youtube.j().a("id")
                    .a_5(CLIENT_AUTH_KEY)
                    .e(channelId)
                    .c("relevance")
                    .f("video")
                    .a(10L);

            // A null or empty token leaves the request at its first page.
            if (pageToken != null && !pageToken.isEmpty()) {
                request.d(pageToken);
            }

            l0 response = request.l();
            List<m0> items = response.c();

            for (m0 item : items) {
                results.add(item.c().d());
            }

            // Assigned after the results are collected. A throw from l() leaves the field as it
            // was.
            VideoQueue.currentVideoId = response.d();
        }

        @Override
        public void onError(d_2 error) {
            callback.onError(error);
        }
    }

    /**
     * Fetches one page only, starting at pageToken if one is given. Further pages need a new
     * loader using the d() value stored in the shared field.
     */
    public final static class PlaylistVideosLoader implements QueueCallback {
        private String pageToken;
        private String playlistId;

        private ResultCallback<List<String>> callback;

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
            e.b.b.b.a.a.c_2.a_2 request = youtube.h().a("snippet, contentDetails")
                    .a_5(CLIENT_AUTH_KEY)
                    .c(playlistId)
                    .a(maxResults);

            // A null or empty token leaves the request at its first page.
            if (pageToken != null && !pageToken.isEmpty()) {
                request.b(pageToken);
            }

            c0 response = request.l();
            List<a0> items = response.c();

            for (a0 item : items) {
                results.add((item.c().c().d()));
            }

            VideoQueue.currentVideoId = response.d();
        }

        @Override
        public void onError(d_2 error) {
            callback.onError(error);
        }
    }
}
