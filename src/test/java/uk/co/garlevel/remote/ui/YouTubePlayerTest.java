/*
 * Tests the in-app YouTube player in MenuActivity's player sheet: its transport buttons, moving
 * through the queue, removing and reordering queue rows, and handing the current video and time
 * over to Kodi. setUp starts a KodiStandIn and writes its address to the RemoteData preferences,
 * enqueues three videos before launch, and waits until Kodi's playlist holds all three. The
 * player's state is read from the text of the view in youtubefragment_frame, in the form "id
 * playing at N s".
 */
package uk.co.garlevel.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.log.AppData;
import app.youtube.task.VideoQueue;
import stubs.kodi.KodiStandIn;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.fragment.KodiFragment;
import uk.co.garlevel.remote.ui.fragment.PlayerFragment;
import uk.co.garlevel.remote.ui.fragment.YouTubeFragment;

/** J7: the in-app YouTube player plays the queue and hands its place over to Kodi. */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerTest {

    private KodiStandIn kodi;
    private MenuActivity activity;
    private View sheet;

    @Before
    public void setUp() throws Exception {
        // Started first because its HTTP port is written to the preferences below.
        kodi = KodiStandIn.start(0, null, null);
        // With null the YouTube API root is a closed local port; these tests queue videos directly
        // instead of fetching them.
        Screens.device(null);
        Screens.app().getSharedPreferences("RemoteData", 0).edit()
                .putString("IP_ADDRESS", "127.0.0.1").putString("PORT", String.valueOf(kodi.getHttpPort())).commit();
        Screens.signIn();
        AppData.initDatabase(Screens.app());
        AppData.cacheSubscriptions(Screens.app(), Collections.singletonList(
                new Subscription("UCrail", "Rail Sketches", "UUrail", null)));
        // Fixed ids and titles of the form "Title of <id>"; the queue tests find rows by those
        // titles.
        List<Video> videos = new ArrayList<>();
        for (String id : new String[] {"rs01Engine1", "rs02Viaduct", "rs03Bridge1"}) {
            Video video = new Video();
            video.setVideoId(id);
            video.setTitle("Title of " + id);
            video.setChannelTitle("Rail Sketches");
            video.setDuration("PT3M");
            videos.add(video);
        }
        // Enqueued before launch so the activity starts with a full queue to hand to Kodi.
        VideoQueue.enqueue(videos);
        activity = Screens.launch();
        // Connected, the app hands its queue to Kodi.
        Screens.waitUntil(() -> kodi.getPlaylist().size() == 3);
        // The sheet view holds the tabs, the buttons, the mini title and the queue list that the
        // tests press and read.
        sheet = activity.getSupportFragmentManager().findFragmentById(R.id.player_sheet).getView();
    }

    @After
    public void tearDown() {
        kodi.stop();
    }

    /** What the stand-in player shows: the video, whether it plays, and where. */
    private String playerText() {
        // PlayerFragment keeps the current player statically; the cast to Fragment holds once tab
        // 1 has selected the YouTube player.
        Fragment youTube = (Fragment) PlayerFragment.getPlayer();
        Fragment player = youTube.getChildFragmentManager().findFragmentById(R.id.youtubefragment_frame);
        return ((TextView) player.getView()).getText().toString();
    }

    private void press(int buttonId) {
        Screens.tap(sheet.findViewById(buttonId));
    }

    @Test
    public void playsTheQueueAndHandsThePositionToKodi() {
        ((TabLayout) sheet.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 selects the YouTube player; idling lets the switch finish before it is read.
        Screens.idle();
        assertTrue(PlayerFragment.getPlayer() instanceof YouTubeFragment);
        assertEquals("rs01Engine1 paused at 0 s", playerText());
        assertEquals("Title of rs01Engine1", ((TextView) sheet.findViewById(R.id.miniTitle)).getText().toString());

        // Next and previous each start playback, and play then toggles the video to paused.
        press(R.id.nextButton);
        assertEquals("rs02Viaduct playing at 0 s", playerText());
        assertEquals("Title of rs02Viaduct", ((TextView) sheet.findViewById(R.id.miniTitle)).getText().toString());
        press(R.id.prevButton);
        assertEquals("rs01Engine1 playing at 0 s", playerText());
        press(R.id.playButton);
        assertEquals("rs01Engine1 paused at 0 s", playerText());
        // Two forward skips and one rewind net 30 s from the start.
        press(R.id.forwardButton);
        press(R.id.forwardButton);
        press(R.id.rewindButton);
        assertEquals("rs01Engine1 paused at 30 s", playerText());

        // The video runs to its end: the next one plays.
        Fragment youTube = (Fragment) PlayerFragment.getPlayer();
        // A tap on the player's view is what ends the video here, and the next one starts from 0
        // s.
        Screens.tap(youTube.getChildFragmentManager().findFragmentById(R.id.youtubefragment_frame).getView());
        assertEquals("rs02Viaduct playing at 0 s", playerText());
        // These skips move rs02Viaduct forward before the handover, which must then report 60 s or
        // more.
        press(R.id.forwardButton);
        press(R.id.forwardButton);

        Fragment sheetFragment = activity.getSupportFragmentManager().findFragmentById(R.id.player_sheet);
        ListView queue = ((ListFragment) sheetFragment.getChildFragmentManager().findFragmentById(R.id.list_fragment_frame)).getListView();
        // Scrolls so the third row has a view that Screens.row can find, and gives the list 100 ms
        // of looper time to settle.
        queue.setSelection(2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Removing rs03Bridge1 leaves the queue with two videos.
        Screens.pick(Screens.row(queue, R.id.video_title, "Title of rs03Bridge1").findViewById(R.id.vertSpinner), "Remove");
        assertEquals(2, VideoQueue.getQueue().size());

        // Switching players hands the place over: Kodi must reach position 1, rs02Viaduct, at 60 s
        // or later.
        Screens.pick(sheet.findViewById(R.id.playlist_spinner), "Switch Player");
        assertTrue(PlayerFragment.getPlayer() instanceof KodiFragment);
        Screens.waitUntil(() -> {
            // Each poll advances the main looper by 500 ms so timed work from the handover can
            // run.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return kodi.getPosition() == 1 && kodi.getTime() >= 60;
        });
    }

    /**
     * Until the player reports ready its buttons do nothing; Play Next after the current video was
     * removed leaves the queue as it is.
     */
    @Test
    public void buttonsWaitForThePlayerAndPlayNextNeedsTheCurrentVideo() throws Exception {
        ((TabLayout) sheet.findViewById(R.id.tabs)).getTabAt(1).select();
        Screens.idle();
        // The static player field is read through reflection, cleared so the fragment acts as if
        // the player were not ready, and restored after the presses.
        Field player = YouTubeFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        Object ready = player.get(null);
        player.set(null, null);
        // Every button is pressed while the field is null; the unchanged text afterwards shows
        // that none of them acted.
        for (int id : new int[] {R.id.prevButton, R.id.rewindButton, R.id.playButton, R.id.stopButton,
                R.id.forwardButton, R.id.nextButton, R.id.miniPrevButton, R.id.miniNextButton}) {
            press(id);
        }
        player.set(null, ready);
        assertEquals("rs01Engine1 paused at 0 s", playerText());

        Fragment sheetFragment = activity.getSupportFragmentManager().findFragmentById(R.id.player_sheet);
        ListView queue = ((ListFragment) sheetFragment.getChildFragmentManager().findFragmentById(R.id.list_fragment_frame)).getListView();
        // The current video is removed first, so the queue holds rs02Viaduct and rs03Bridge1.
        Screens.pick(Screens.row(queue, R.id.video_title, "Title of rs01Engine1").findViewById(R.id.vertSpinner), "Remove");
        // After the removal rs03Bridge1 is at position 1; scrolling there gives its row a view.
        queue.setSelection(1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // With no current video, Play Next leaves rs02Viaduct first and rs03Bridge1 second.
        Screens.pick(Screens.row(queue, R.id.video_title, "Title of rs03Bridge1").findViewById(R.id.vertSpinner), "Play Next");
        assertEquals("rs02Viaduct", VideoQueue.getVidAt(0));
        assertEquals("rs03Bridge1", VideoQueue.getVidAt(1));
    }
}
