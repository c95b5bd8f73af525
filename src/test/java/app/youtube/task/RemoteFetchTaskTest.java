/*
 * Tests the RemoteFetchTask loaders against YouTubeServer, which serves a JSON data file built
 * once for the whole class. Each test builds a loader around a Result callback and hands it to
 * run. run constructs a RemoteFetchTask (with credentials when given), calls load and then
 * onComplete on the test thread, and returns whatever the callback last received. Because that
 * value lives in the static Result.last, each result is read right after its run. The
 * youtube.api.root system property is set while the server runs and cleared after the class.
 */
package app.youtube.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.log.AppData;
import stubs.youtube.YouTubeServer;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.database.Video;

/**
 * The rules the YouTube loaders rest on, against the YouTube stand-in serving a generated data
 * file: 120 videos of channel UCch000 a day apart (vid000 oldest), all in playlist PLall, and a
 * user subscribed to 60 channels who likes vid000-vid008.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFetchTaskTest {
    private static YouTubeServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        JsonArray channels = new JsonArray();
        JsonArray subscriptions = new JsonArray();
        // The 60 channels are UCch000 to UCch059, and their titles run backwards: UCch000 is
        // "Channel 59" and UCch059 is "Channel 00".
        for (int c = 0; c < 60; c++) {
            String id = String.format("UCch%03d", c);
            // Titles run against the file order, so alphabetical order is visible.
            channels.add(object("id", id, "title", String.format("Channel %02d", 59 - c)));
            // The user is subscribed to every one of the 60 channels.
            subscriptions.add(id);
        }
        JsonArray videos = new JsonArray();
        JsonArray all = new JsonArray();
        JsonArray likes = new JsonArray();
        // Videos vid000 to vid119 all belong to UCch000, with view count equal to v and publish
        // time day(v), so a larger number means newer.
        for (int v = 0; v < 120; v++) {
            String id = String.format("vid%03d", v);
            JsonObject video = object("id", id, "channelId", "UCch000", "title", "Video " + v,
                    "publishedAt", new DateTime(day(v)).toStringRfc3339(), "duration", "PT1M");
            video.addProperty("views", v);
            videos.add(video);
            all.add(id);
            // Only v from 0 to 8 is liked, which gives 9 liked videos.
            if (v < 9) {
                likes.add(id);
            }
        }
        JsonObject playlist = object("id", "PLall", "channelId", "UCch000", "title", "All");
        // PLall lists all 120 videos in order, vid000 first.
        playlist.add("videos", all);
        JsonArray playlists = new JsonArray();
        playlists.add(playlist);
        JsonArray mine = new JsonArray();
        mine.add("PLall");
        JsonObject user = object("channelId", "UCch000");
        user.add("subscriptions", subscriptions);
        user.add("likes", likes);
        user.add("playlists", mine);
        JsonObject data = new JsonObject();
        data.add("user", user);
        data.add("channels", channels);
        data.add("videos", videos);
        data.add("playlists", playlists);
        // The data goes through a temporary file because the server is started with a file path.
        Path file = Files.createTempFile("youtube-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        server = YouTubeServer.start(0, file);
        System.setProperty("youtube.api.root", server.getRootUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("youtube.api.root");
    }

    /** 120 ids go in batches of 50 (the API takes no more); results keep input order, unknown ids as placeholders. */
    @Test
    public void videoDetailsComeInInputOrderWithPlaceholders() throws IOException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            // Every 13th index (0, 13, ..., 117, ten in all) gets an unknown "gone" id. The rest
            // count down: index 1 is vid118 and index 2 is vid117.
            ids.add(i % 13 == 0 ? "gone" + i : String.format("vid%03d", 119 - i));
        }
        // Index 1 is made a repeat of index 2's vid117, so a duplicate must keep its place. 120
        // ids go out in batches of 50, 50 and 20.
        ids.set(1, ids.get(2));

        List<Video> videos = run(null, new RemoteFetchTask.VideoDetailsLoader(ids, new Result<List<Video>>()));

        assertEquals(120, videos.size());
        for (int i = 0; i < 120; i++) {
            // Unknown ids map to the "N/A" placeholder, and every other id appears at its input
            // index.
            assertEquals(ids.get(i).startsWith("gone") ? "N/A" : ids.get(i), videos.get(i).getVideoId());
        }
        // Index 1 is the repeated vid117, so its title is "Video 117" and its view count 117.
        assertEquals("Video 117", videos.get(1).getTitle());
        assertEquals(117, videos.get(1).getViewCount().intValue());
    }

    /** Page tokens are followed until an empty one: a whole playlist, and every subscription with its uploads. */
    @Test
    public void pageTokenLoopsFetchEveryPage() throws IOException {
        // Paging through PLall must yield all 120 ids in playlist order.
        List<String> ids = run(null, new RemoteFetchTask.PlaylistPagingLoader("PLall", new Result<List<String>>()));
        assertEquals(120, ids.size());
        assertEquals("vid000", ids.get(0));
        assertEquals("vid119", ids.get(119));

        ProgressDialog progress = new ProgressDialog(RuntimeEnvironment.getApplication());
        // Subscriptions need an access token, so a bearer credential is passed.
        List<Subscription> subscriptions = run(new Credential(BearerToken.authorizationHeaderAccessMethod())
                .setAccessToken("token"), new RemoteFetchTask.PlaylistDetailsLoader(progress, new Result<List<Subscription>>()));
        assertEquals(60, subscriptions.size());
        // Results are sorted by title: "Channel 00" is UCch059, and its uploads id is the channel
        // id with "UC" changed to "UU".
        assertEquals("Channel 00", subscriptions.get(0).getTitle());
        assertEquals("UCch059", subscriptions.get(0).getChannelId());
        assertEquals("UUch059", subscriptions.get(0).getUploadsId());
        assertEquals("Channel 59", subscriptions.get(59).getTitle());
        // Max and secondary progress both end at the subscription count, 60.
        assertEquals(60, progress.getMax());
        assertEquals(60, progress.getSecondaryProgress());
    }

    /** A channel's older page starts strictly before the given time: the video published at it is not repeated. */
    @Test
    public void channelSearchSendsTheBoundMinusOne() throws IOException {
        // With no time bound the search starts at the newest video: vid119 down to vid113, 7 in a
        // page.
        List<String> newest = run(null, new RemoteFetchTask.SearchLoader("UCch000", null, new Result<List<String>>()));
        assertEquals("vid119", newest.get(0));
        assertEquals("vid113", newest.get(6));

        // day(50) is vid050's publish time. The page starts at vid049, so vid050 is not repeated.
        List<String> older = run(null, new RemoteFetchTask.SearchLoader("UCch000", new DateTime(day(50)),
                new Result<List<String>>()));
        assertEquals(7, older.size());
        assertEquals("vid049", older.get(0));
        assertEquals("vid043", older.get(6));
    }

    /** Liked videos need the chosen account's token (from Play services) and come 7 a page. */
    @Test
    public void likedVideosUseTheAccountTokenAndPage() throws IOException {
        try {
            run(null, new RemoteFetchTask.LikedVideosLoader(null, new Result<List<Video>>()));
            fail();
        } catch (GoogleJsonResponseException e) {
            assertEquals(401, e.getStatusCode());
        }
        Application app = RuntimeEnvironment.getApplication();
        // A fake Play services package and a Google account are installed through Robolectric
        // shadows, and that account is chosen, so getCredentialOrFallback can return the account's
        // credential.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(AccountManager.get(app)).addAccount(new Account("sam@example.com", "com.google"));
        AppData.setAccountName(app, "sam@example.com");
        HttpRequestInitializer account = AppData.getCredentialOrFallback(app);

        List<Video> first = run(account, new RemoteFetchTask.LikedVideosLoader(null, new Result<List<Video>>()));
        assertEquals(7, first.size());
        assertEquals("vid000", first.get(0).getVideoId());
        // The next page token lands in the static VideoQueue.nextPageToken, which the second call
        // passes back.
        assertNotNull(VideoQueue.nextPageToken);

        List<Video> rest = run(account, new RemoteFetchTask.LikedVideosLoader(VideoQueue.nextPageToken,
                new Result<List<Video>>()));
        // 9 likes at 7 a page leave 2 for the second page, vid007 and vid008. The token is then
        // null because no page follows.
        assertEquals(2, rest.size());
        assertEquals("vid008", rest.get(1).getVideoId());
        assertNull(VideoQueue.nextPageToken);
    }

    /** Runs a loader as RemoteFetchTask does, on this thread, and returns what it reported. */
    private static <T> T run(HttpRequestInitializer initializer, QueueCallback loader) throws IOException {
        // Only the constructor runs, so nothing executes the task asynchronously.
        if (initializer == null) {
            new RemoteFetchTask(loader);
        } else {
            new RemoteFetchTask(initializer, loader);
        }
        // Same order as the task itself: load first, then onComplete, after which Result.last
        // holds what the loader reported.
        loader.load();
        loader.onComplete();
        @SuppressWarnings("unchecked")
        T result = (T) Result.last;
        return result;
    }

    private static final class Result<T> implements ResultCallback<T> {
        /**
         * Shared by every Result instance whatever its type argument, so each run overwrites the
         * value from the run before it.
         */
        static Object last;

        @Override
        public void onResult(T result) {
            last = result;
        }

        @Override
        public void onError(UserRecoverableAuthIOException error) {
            // An auth error fails the running test at once.
            throw new AssertionError(error);
        }
    }

    private static long day(int n) {
        // Milliseconds n days after a fixed base time. For example, day(50) is the base plus
        // 4,320,000,000.
        return 1704067200000L + n * 86400000L;
    }

    private static JsonObject object(String... pairs) {
        JsonObject object = new JsonObject();
        // Arguments alternate between key and value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            object.addProperty(pairs[i], pairs[i + 1]);
        }
        return object;
    }
}
