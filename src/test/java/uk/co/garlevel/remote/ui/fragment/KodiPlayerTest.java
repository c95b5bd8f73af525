/*
 * Robolectric tests that host PlayerFragment in a bare AppCompatActivity, press its buttons, tap
 * list rows and pick spinner entries, then wait until the kodi object from KodiTestBase and the
 * app-wide VideoQueue reach the expected state. Each test prepares videos, Kodi's playlist or
 * settings before calling showPlayer, so the sheet meets that state when it first connects.
 * showPlayer sets a system property and fills the host field, and closeHost clears the property
 * and tears the host down after every test. PlayerFragment.getPlayer() and VideoQueue.getQueue()
 * are static, so state carries across tests unless KodiTestBase resets it.
 */
package uk.co.garlevel.remote.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.kodi.KodiTestBase;
import app.log.AppData;
import app.youtube.task.VideoQueue;
import uk.co.garlevel.remote.R;

/**
 * J5 and J6: the player sheet (PlayerFragment with KodiFragment and QueueFragment) driving the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class KodiPlayerTest extends KodiTestBase {
    /**
     * Stays null until showPlayer runs, which is why closeHost checks it before tearing down.
     */
    private ActivityController<AppCompatActivity> host;
    private PlayerFragment sheet;

    private View showPlayer() {
        // spinners select as on a device: after layout, with the chosen row's view
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // setup() takes the activity through create, start and resume, so the fragment is added to
        // a live host.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        sheet = new PlayerFragment();
        // commitNow adds the fragment synchronously, so its views exist when the content container
        // is returned for lookups.
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, sheet).commitNow();
        return host.get().findViewById(android.R.id.content);
    }

    @After
    public void closeHost() {
        // Cleared so the real spinner selection does not carry into later tests in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        if (host != null)
            host.pause().stop().destroy();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** J5: what plays is shown with a ticking seek bar; the buttons drive Kodi and its events the view. */
    @Test
    public void playerShowsAndDrivesKodi() throws Exception {
        cachedVideos("aaa", "bbb");
        queueOnKodi("aaa", "bbb");
        // Opening position 0 of playlist 1 before the sheet appears makes "Video aaa" the expected
        // first title.
        rpc("Player.Open", "{'item':{'playlistid':1,'position':0}}");
        final View root = showPlayer();
        final SeekBar seekBar = root.findViewById(R.id.video_seekBar);
        waitFor("the title", () -> text(root, R.id.title).equals("Video aaa"));
        assertEquals("127.0.0.1", text(root, R.id.ip));
        assertTrue(seekBar.isEnabled());
        // Read only after the title shows, so a later larger value proves the bar advances on its
        // own.
        final int start = seekBar.getProgress();
        waitFor("the seek bar to tick", () -> seekBar.getProgress() > start);

        // Kodi is already playing, so this press pauses it and the speed drops to 0.
        root.findViewById(R.id.playButton).performClick();
        waitFor("Kodi to pause", () -> kodi.getSpeed() == 0);
        root.findViewById(R.id.nextButton).performClick();
        waitFor("the next video", () -> text(root, R.id.title).equals("Video bbb"));
        root.findViewById(R.id.forwardButton).performClick();
        waitFor("the seek event", () -> seekBar.getProgress() >= 30);
        root.findViewById(R.id.volume_up).performClick();
        root.findViewById(R.id.volume_mute).performClick();
        // Both presses are checked in one wait because their answers may arrive in either order.
        waitFor("volume and mute", () -> kodi.getVolume() == 60 && kodi.isMuted());

        root.findViewById(R.id.stopButton).performClick();
        waitFor("the stop event", () -> text(root, R.id.title).equals("Nothing playing..."));
        // After a stop Kodi reports position -1.
        assertEquals(-1, kodi.getPosition());
    }

    /** J6: the queue goes to Kodi on connect and is listed; rows and the spinner act on Kodi and the queue. */
    @Test
    public void queueSyncsAndActsOnKodi() throws Exception {
        // The app-side queue is filled before the sheet exists, so connecting uploads it to Kodi.
        VideoQueue.getQueue().addAll(cachedVideos("a", "b", "c"));
        final View root = showPlayer();
        waitFor("the queue upload", () -> kodiIds().equals(list("a", "b", "c")) && kodi.getPosition() == 0);
        assertEquals("Videos: 3, Total Duration: 03:00", text(root, R.id.playlist_info));
        final ListView rows = root.findViewById(android.R.id.list);
        waitFor("the rows", () -> rows.getChildCount() == 3);

        // Taps the third row (position 2, id 2), so "c" starts playing.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        waitFor("playing the tapped row", () -> text(root, R.id.title).equals("Video c"));
        // Moving row 0 down swaps the first two, a,b,c becoming b,a,c on Kodi and in the app
        // queue.
        option(rows, 0, "Move Down");
        waitFor("the move", () -> kodiIds().equals(list("b", "a", "c")) && queueIds().equals(kodiIds()));
        // With c playing, removing row 2 (c) is refused and removing row 0 (b) succeeds, leaving
        // a,c.
        option(rows, 2, "Remove");
        option(rows, 0, "Remove");
        waitFor("the removal", () -> kodiIds().equals(list("a", "c")) && queueIds().equals(kodiIds()));
        // the two answers may come in either order
        assertTrue(ShadowToast.showedToast("Removed video"));
        assertTrue(ShadowToast.showedToast("Cannot remove playing video"));

        // Row 0 is a and c is playing, so a moves after c and the order becomes c,a.
        option(rows, 0, "Play Next");
        waitFor("the move after the playing one", () -> kodiIds().equals(list("c", "a")) && queueIds().equals(kodiIds()));

        menu(root, "Clear Queue");
        waitFor("the cleared queue", () -> kodi.getPlaylist().isEmpty() && VideoQueue.getQueue().isEmpty());
        menu(root, "Switch Player");
        // Switching replaces the static player with a YouTubeFragment.
        assertTrue(PlayerFragment.getPlayer() instanceof YouTubeFragment);
        menu(root, "Shutdown Kodi");
        waitFor("Kodi to quit", () -> !kodi.isRunning() && ShadowToast.showedToast("Kodi Shutdown..."));
    }

    /** J6: Play Next with nothing playing leaves Kodi's playlist as it is. */
    @Test
    public void playNextWithNothingPlayingChangesNothing() throws Exception {
        cachedVideos("a", "b", "c");
        // No Player.Open call here, so nothing plays and Kodi's position stays -1.
        queueOnKodi("a", "b", "c");
        final View root = showPlayer();
        final ListView rows = root.findViewById(android.R.id.list);
        waitFor("the rows", () -> rows.getChildCount() == 3);

        option(rows, 2, "Play Next");
        // There is no event to wait for when nothing changes, so the test waits a fixed second and
        // then checks that nothing moved.
        final long answered = System.currentTimeMillis() + 1000;
        waitFor("Kodi's answer", () -> System.currentTimeMillis() > answered);
        assertEquals(list("a", "b", "c"), kodiIds());
        assertEquals(-1, kodi.getPosition());
    }

    /** Connect-time sync: an empty queue takes Kodi's playlist; a shorter one is replaced by it. */
    @Test
    public void connectSyncsTheQueueFromKodi() throws Exception {
        cachedVideos("a", "b", "c");
        queueOnKodi("a", "b");
        showPlayer();
        // The app queue starts empty, so connecting copies Kodi's a,b.
        waitFor("the download", () -> queueIds().equals(list("a", "b")));

        // Kodi now holds a,b,c, three videos against the app's two, so the next connect replaces
        // the shorter app queue.
        queueOnKodi("c");
        ((KodiFragment) PlayerFragment.getPlayer()).connectToKodi();
        waitFor("the reload", () -> queueIds().equals(list("a", "b", "c")));
    }

    /** J4: with no Kodi address, expanding the player offers the setup; Never stops asking. */
    @Test
    public void missingSetupCanBeIgnored() {
        // An empty address counts as no Kodi being set up.
        settings("IP_ADDRESS", "");
        View root = showPlayer();
        // Called directly instead of through a drag on the sheet.
        sheet.onExpanded();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button never = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Never", never.getText().toString());
        never.performClick();

        // The Never button is expected to persist the choice through AppData.
        waitFor("the choice", () -> AppData.isSetupIgnored(app));
        assertEquals("No client configured", text(root, R.id.ip));
    }

    /** Picks a row's option from its spinner. */
    private static void option(ListView rows, int row, String option) {
        // Rows are read only after layout, so getChildAt(row) matches the list's current order
        // after a move or removal.
        waitFor("the rows' layout", () -> !rows.isLayoutRequested());
        Spinner spinner = rows.getChildAt(row).findViewById(R.id.vertSpinner);
        select(spinner, option);
    }

    /** Picks an entry of the sheet's spinner. */
    private static void menu(View root, String entry) {
        select(root.findViewById(R.id.playlist_spinner), entry);
    }

    private static void select(Spinner spinner, String entry) {
        // Matches items by String equality, so the adapter's items must be the entry strings
        // themselves.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                waitFor("the choice", () -> true);
                return;
            }
        }
        // An unknown entry fails at once instead of surfacing later as a timed-out wait.
        throw new AssertionError("no entry " + entry);
    }
}
