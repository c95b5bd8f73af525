package app.kodi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import app.log.AppData;
import app.log.CachedVideos;
import app.youtube.task.VideoQueue;
import stubs.kodi.KodiStandIn;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.fragment.PlayerFragment;

/**
 * Runs the Kodi stand-in on a free port and points the app's settings at it.
 */
public abstract class KodiTestBase {
    protected Application app;
    protected KodiStandIn kodi;

    @Before
    public void startKodi() throws IOException {
        app = RuntimeEnvironment.getApplication();
        AppData.initDatabase(app);
        try {
            // Robolectric does not create Picasso's content provider, which gives Picasso.get() its context
            Picasso.setSingletonInstance(new Picasso.Builder(app).build());
        } catch (IllegalStateException alreadySet) {
            // one per class loader
        }
        // the player and the queue are static: other tests may have left theirs
        PlayerFragment.setPlayer(null);
        VideoQueue.getQueue().clear();
        kodi = KodiStandIn.start(0, null, null);
        settings("IP_ADDRESS", "127.0.0.1", "PORT", String.valueOf(kodi.getHttpPort()));
        KodiConnection.init(app);
    }

    @After
    public void stopKodi() {
        if (kodi != null)
            kodi.stop();
        ResponseHandler.register(null);
        PlayerFragment.setPlayer(null);
        VideoQueue.getQueue().clear();
    }

    protected void settings(String... keysAndValues) {
        SharedPreferences.Editor editor = app.getSharedPreferences("RemoteData", 0).edit();
        for (int i = 0; i < keysAndValues.length; i += 2)
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        editor.commit();
    }

    /** Idles the main looper (its clock following real time) until the condition holds, for 15 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Sends one JSON-RPC call (single quotes allowed) straight to the stand-in. */
    protected String rpc(String method, String params) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + kodi.getHttpPort() + "/jsonrpc").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{'jsonrpc':'2.0','id':1,'method':'" + method + "','params':" + params + "}")
                    .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Puts the videos on the stand-in's playlist. */
    protected void queueOnKodi(String... ids) throws IOException {
        for (String id : ids)
            rpc("Playlist.Add", "{'playlistid':1,'item':{'file':'plugin://plugin.video.youtube/play/?video_id=" + id + "'}}");
    }

    /** The video ids on the stand-in's playlist. */
    protected List<String> kodiIds() {
        List<String> ids = new ArrayList<>();
        for (String file : kodi.getPlaylist())
            ids.add(file.substring(file.indexOf("video_id=") + 9));
        return ids;
    }

    /** Stores one-minute videos in the cache, so the queue loads them without the YouTube API. */
    protected static List<Video> cachedVideos(String... ids) {
        List<Video> videos = new ArrayList<>();
        for (String id : ids) {
            Video video = new Video();
            video.setVideoId(id);
            video.setTitle("Title " + id);
            video.setDuration("PT1M");
            videos.add(video);
        }
        CachedVideos.store(videos.toArray(new Video[0]));
        return videos;
    }

    protected static List<String> queueIds() {
        List<String> ids = new ArrayList<>();
        for (Video video : VideoQueue.getQueue())
            ids.add(video.getVideoId());
        return ids;
    }

    @SafeVarargs
    protected static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }
}
