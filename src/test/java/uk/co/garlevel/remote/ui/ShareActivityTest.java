/*
 * Drives ShareActivity with ACTION_SEND intents, the way another app shares text, and checks what
 * reaches the Kodi playlist that the base class provides as kodi. Each test builds the activity
 * through share(), then polls with waitFor until the playlist ids match. The playlist test points
 * the app at a local YouTubeServer through a system property and clears that property afterwards.
 */
package uk.co.garlevel.remote.ui;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.kodi.KodiTestBase;
import app.log.YouTubeAuth;
import stubs.youtube.YouTubeServer;

/**
 * J14: shared YouTube links reach Kodi's playlist; the "Queue" target only enqueues.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest extends KodiTestBase {

    @Test
    public void sharedLinksReachKodi() {
        // The link sits inside other text and carries a t= parameter, yet only the bare video id
        // is expected, and it becomes the item at position 0.
        share("ShareActivity", "Watch this: https://www.youtube.com/watch?v=first1&t=5s");
        waitFor("the shared video to play", () -> kodiIds().equals(list("first1")) && kodi.getPosition() == 0);

        // Through the queue target the second video is appended, and the position stays 0.
        share("QueueShareActivity", "https://youtu.be/second2");
        waitFor("the queued video", () -> kodiIds().equals(list("first1", "second2")));
        assertEquals(0, kodi.getPosition());
    }

    /** A link with list= queues the whole playlist, read from the YouTube stand-in. */
    @Test
    public void sharedPlaylistReachesKodi() throws Exception {
        YouTubeServer youtube = YouTubeServer.start(0);
        // Set before sharing so the playlist is read from this server; the finally block clears it
        // so later tests do not reach a stopped port.
        System.setProperty(YouTubeAuth.API_ROOT_PROPERTY, youtube.getRootUrl());
        try {
            share("ShareActivity", "https://www.youtube.com/watch?v=lb03Lapwing&list=PLsamBirdsAndTrains0002");
            // The ids come in playlist order, so the shared video lb03Lapwing is third, not first.
            waitFor("the playlist", () -> kodiIds().equals(list("lb01Heron01", "rs01Branch1", "lb03Lapwing", "rs05Night01")));
        } finally {
            System.clearProperty(YouTubeAuth.API_ROOT_PROPERTY);
            youtube.stop();
        }
    }

    private void share(String target, String text) {
        // Both targets launch ShareActivity; only the component name in the intent differs between
        // them.
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)
                .setComponent(new ComponentName(app, "uk.co.garlevel.remote.ui." + target));
        Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }
}
