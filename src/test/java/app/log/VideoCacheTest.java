/*
 * Robolectric tests of VideoCache.fetchVideos, run against a local YouTubeServer and the app's
 * database. Before each test the server is started, the YouTubeAuth API-root system property is
 * pointed at it and the database is opened. After each test the property is cleared and the server
 * stopped, so every test gets a new server. Tests seed the video DAO with rows of chosen ages
 * through video. They then call fetch, which waits on the main looper for the single callback, and
 * compare both the returned list and the rows left stored.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.youtube.task.ResultCallback;
import stubs.youtube.YouTubeServer;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.database.VideoDao;

/**
 * VideoCache: stored details are answered from the database, the rest come from the YouTube
 * stand-in and are stored; all in input order; copies older than 5 days are fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private VideoDao dao;
    private YouTubeServer server;

    @Before
    public void setUp() throws IOException {
        server = YouTubeServer.start(0);
        System.setProperty(YouTubeAuth.API_ROOT_PROPERTY, server.getRootUrl());
        AppData.initDatabase(RuntimeEnvironment.getApplication());
        dao = AppData.getDatabase().videoDao();
    }

    @After
    public void tearDown() {
        System.clearProperty(YouTubeAuth.API_ROOT_PROPERTY);
        server.stop();
    }

    /** Cached videos come back in input order, repeats included, with the latest stored copy (OR REPLACE). */
    @Test
    public void answersFromCacheInInputOrder() {
        // Storing "a" a second time replaces the first row, so "Second" is the title answered for
        // a.
        dao.insert(video("a", "First", 0), video("b", "Bee", 0));
        dao.insert(video("a", "Second", 0));

        // "b" is asked for twice and must come back twice, in its input places.
        List<Video> result = fetch(Arrays.asList("b", "a", "b"));
        assertEquals("b:Bee a:Second b:Bee", describe(result));
    }

    /** Only the missing and the expired are fetched and stored; unknown ids get a placeholder; order is kept. */
    @Test
    public void fetchesOnlyMissingAndExpired() {
        // Ages are 1, 6 and 6 days against the 5-day limit: soup is fresh, while bread and the
        // third row are expired.
        dao.insert(video("pk01Soup001", "Cached soup", 1), video("pk07Bread01", "Stale bread", 6),
                video("pk05Old0001", "Never asked again", 6));

        // Pasta is not cached, soup comes from the cache, noSuchVideo is unknown to the server and
        // bread is expired, so pasta and bread are the two fetched.
        List<Video> result = fetch(Arrays.asList("pk02Pasta01", "pk01Soup001", "noSuchVideo", "pk07Bread01"));
        assertEquals(4, result.size());
        assertEquals("Five Minute Pasta Recipe", result.get(0).getTitle());
        assertEquals("Cached soup", result.get(1).getTitle());
        // The unknown id comes back as a placeholder whose id is "N/A".
        assertEquals("N/A", result.get(2).getVideoId());
        assertEquals("pk07Bread01", result.get(3).getVideoId());
        assertEquals("No Knead Bread Recipe", result.get(3).getTitle());

        List<Video> stored = dao.getByIds(Arrays.asList("pk01Soup001", "pk02Pasta01", "pk07Bread01", "noSuchVideo"));
        // Soup, pasta and bread are stored, but the unknown id is not.
        assertEquals(3, stored.size());
        for (Video video : stored) {
            assertNotEquals("Stale bread", video.getTitle());
            if (video.getVideoId().equals("pk01Soup001")) {
                assertEquals("Cached soup", video.getTitle());
            }
            // Every stored row, refetched or not, has a date newer than now minus MAX_AGE_MILLIS.
            assertTrue(video.getDateAdded().getValue() > System.currentTimeMillis() - VideoCache.MAX_AGE_MILLIS);
        }
        // The expired row that was never requested is gone after the fetch.
        assertTrue(dao.getByIds(Arrays.asList("pk05Old0001")).isEmpty());
    }

    private static Video video(String id, String title, int daysOld) {
        Video video = new Video();
        video.setVideoId(id);
        video.setTitle(title);
        // The 24L makes the product long: 25 days is 2,160,000,000 ms, which is more than int's
        // 2,147,483,647.
        video.setDateAdded(new DateTime(System.currentTimeMillis() - daysOld * 24L * 60 * 60 * 1000));
        return video;
    }

    private static String describe(List<Video> videos) {
        StringBuilder text = new StringBuilder();
        for (Video video : videos) {
            // A space goes before every entry but the first, giving "b:Bee a:Second".
            text.append(text.length() > 0 ? " " : "").append(video.getVideoId()).append(':').append(video.getTitle());
        }
        return text.toString();
    }

    /** Runs fetchVideos and waits (bounded) for its result on the main thread. */
    private static List<Video> fetch(List<String> ids) {
        // Collects each onResult call, so the size check below shows whether the callback fired
        // exactly once.
        final List<List<Video>> results = new ArrayList<>();
        VideoCache.fetchVideos(ids, new ResultCallback<List<Video>>() {
            @Override
            public void onResult(List<Video> result) {
                results.add(result);
            }

            @Override
            public void onError(UserRecoverableAuthIOException error) {
            }
        });
        // Up to 400 rounds of idling the main looper plus a 50 ms sleep, which is about 20 s,
        // stopping at the first result.
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            if (results.isEmpty()) {
                sleep();
            }
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked so the helper needs no throws clause.
            throw new RuntimeException(e);
        }
    }
}
