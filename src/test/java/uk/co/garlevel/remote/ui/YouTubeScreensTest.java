/*
 * Drives the YouTube screens of MenuActivity (login, search, playlists and a channel's videos)
 * against a local YouTubeServer started for each test. setUp points the device at that server,
 * opens the database, empties VideoQueue and sets a YouTubeFragment as the current player. The
 * size of VideoQueue.getHistory() is used to tell how many videos the loaded pages have brought,
 * and VideoQueue.getQueue() to check what was queued. The private helpers find a screen's result
 * list, press its footer row, click rows and search a view tree.
 */
package uk.co.garlevel.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import app.log.AppData;
import app.youtube.task.VideoQueue;
import stubs.youtube.YouTubeServer;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.ui.fragment.PlayerFragment;
import uk.co.garlevel.remote.ui.fragment.PlaylistFragment;
import uk.co.garlevel.remote.ui.fragment.YouTubeFragment;

/**
 * J2's multiple channels login, J8 search, J10 playlists and J13 channel videos, driven through
 * MenuActivity against the YouTube stand-in and its data file. Queued videos go to the in-app
 * player, which adds them to VideoQueue.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeScreensTest {
    private YouTubeServer server;

    @Before
    public void setUp() throws IOException {
        // Created before Screens.device so its root URL reaches the app.
        server = YouTubeServer.start(0);
        Screens.device(server.getRootUrl());
        AppData.initDatabase(Screens.app());
        VideoQueue.getQueue().clear();
        // Replaces the null player that Screens.device leaves.
        PlayerFragment.setPlayer(new YouTubeFragment());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void multipleChannelsLoginStoresACredentialAndOpensThePendingScreen() throws IOException {
        MenuActivity activity = Screens.launch();
        // No account is signed in, so opening playlists shows a login dialog; turning on the
        // multiple-channels switch leads to a web sign-in.
        Screens.tapNav(activity, R.id.nav_playlist);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) login.findViewById(R.id.multipleChannelsSwitch)).setChecked(true);
        Screens.tap(login.getButton(DialogInterface.BUTTON_POSITIVE));

        Dialog signIn = ShadowDialog.getLatestDialog();
        // The sign-in dialog's WebView is found by walking its decor view.
        WebView page = find(signIn.getWindow().getDecorView(), WebView.class);
        // The page's last URL is fetched without following redirects, so the Location header of
        // the 302 can be given to the WebViewClient as if the page had navigated there; returning
        // true means the client handled it.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getHeaderField("Location")));

        // Once a credential is stored, the pending Playlists screen opens and the sign-in dialog
        // closes.
        Screens.waitUntil(() -> AppData.getCredential(activity) != null && Screens.screen(activity) instanceof PlaylistFragment);
        assertFalse(signIn.isShowing());
        assertTrue(AppData.getCredential(activity).getAccessToken().startsWith("ya29."));
    }

    @Test
    public void searchResultsPlayOrQueueTheSelectionAndLoadMore() {
        MenuActivity activity = Screens.launch();
        Screens.tapNav(activity, R.id.nav_search);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.searchQuery)).setText("recipe");
        Screens.tap(search.getButton(DialogInterface.BUTTON_POSITIVE));

        // The first search page brings ten videos, and the footer then loads two more, making 12.
        Screens.waitUntil(() -> VideoQueue.getHistory().size() == 10);
        ListView list = results(activity).getListView();
        // The adapter builds the row view directly, so the checks do not depend on which rows are
        // laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Plum Jam Recipe", text(row, R.id.video_title));
        assertEquals("Patchwork Kitchen", text(row, R.id.video_channel));
        // The counts and durations are shown formatted, as "940 views" and "07:45".
        assertEquals("940 views", text(row, R.id.video_views));
        assertEquals("07:45", text(row, R.id.video_duration));

        loadMore(list);
        Screens.waitUntil(() -> VideoQueue.getHistory().size() == 12);
        assertEquals("Warm Pads on a Pocket Synth", VideoQueue.getHistory().get(11).getTitle());

        // Rows 0 and 3 are selected, then added to the queue; the second queued is pk07Bread01,
        // and the search screen is left.
        click(list, 0);
        click(list, 3);
        Screens.tapMenu(activity, R.id.action_add_queue);
        assertEquals(2, VideoQueue.getQueue().size());
        assertEquals("pk07Bread01", VideoQueue.getQueue().get(1).getVideoId());
        assertFalse(Screens.screen(activity) instanceof SearchFragment);
    }

    @Test
    public void playlistsRefreshWithLikedVideosOpenSevenAtATimeAndQueue() {
        Screens.signIn();
        MenuActivity activity = Screens.launch();
        Screens.tapNav(activity, R.id.nav_playlist);

        PlaylistFragment playlists = (PlaylistFragment) Screens.screen(activity);
        ListFragment listFragment = (ListFragment) playlists.getChildFragmentManager()
                .findFragmentById(R.id.playlist_list_fragment_frame);
        // Three playlists, Liked Videos among them, appear once the refresh completes; the
        // last-refreshed label then no longer reads Never.
        Screens.waitUntil(() -> listFragment.getListAdapter().getCount() == 3);
        ListView list = listFragment.getListView();
        assertNotEquals("Last refreshed: Never", text(activity.findViewById(android.R.id.content), R.id.playlist_last_updated));
        // The order of the playlists is not assumed, so the index of "Weekend Cooking" is found by
        // title.
        int cooking = -1;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String title = text(list.getAdapter().getView(i, null, list), R.id.playlist_title);
            titles.append(title).append(';');
            cooking = title.equals("Weekend Cooking") ? i : cooking;
        }
        assertTrue(titles.toString(), titles.toString().contains("Liked Videos;"));

        // Opening the playlist loads seven videos, and the footer two more, making nine.
        click(list, cooking);
        Screens.waitUntil(() -> VideoQueue.getHistory().size() == 7);
        assertEquals("pk04Pie0001", VideoQueue.getHistory().get(0).getVideoId());
        loadMore(results(activity).getListView());
        Screens.waitUntil(() -> VideoQueue.getHistory().size() == 9);

        // Back on the playlist screen, a second of looper time lets it rebuild before its rows are
        // read.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView shown = ((ListFragment) ((PlaylistFragment) Screens.screen(activity)).getChildFragmentManager()
                .findFragmentById(R.id.playlist_list_fragment_frame)).getListView();
        // ListView children cover only the visible rows, so the child index is the adapter
        // position minus the first visible position.
        Spinner options = shown.getChildAt(cooking - shown.getFirstVisiblePosition()).findViewById(R.id.vertSpinner);
        // Option 1 is chosen through the spinner itself; it queues all nine of the playlist's
        // videos, with lb02Suet001 last.
        options.setSelection(1, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Screens.waitUntil(() -> VideoQueue.getQueue().size() == 9);
        assertEquals("lb02Suet001", VideoQueue.getQueue().get(8).getVideoId());
    }

    /** Playlists that arrive after their screen was left are stored; the screen shows them when opened again. */
    @Test
    public void playlistsLeftWhileRefreshingAreStored() {
        Screens.signIn();
        MenuActivity activity = Screens.launch();
        // Both clicks happen before any idling, so the Playlists screen is left while its refresh
        // is still pending.
        activity.findViewById(R.id.nav_playlist).performClick();
        activity.findViewById(R.id.nav_settings).performClick();
        Screens.idle();
        // The three playlists reach the database even though their screen is gone.
        Screens.waitUntil(() -> AppData.getPlaylists().size() == 3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Opened again, the screen shows a refresh time taken from the stored playlists.
        Screens.tapNav(activity, R.id.nav_playlist);
        assertNotEquals("Last refreshed: Never", text(activity.findViewById(android.R.id.content), R.id.playlist_last_updated));
    }

    @Test
    public void channelVideosLoadMoreBringsTheOlderPage() {
        MenuActivity activity = Screens.launch();
        // showFragment opens the channel's videos directly, without going through a row of the
        // Subscriptions screen.
        activity.showFragment(new SearchFragment.Builder().setChannelId("UCpatchworkKitchen4Zq81x")
                .setChannelTitle("Patchwork Kitchen").build());
        Screens.idle();

        Screens.waitUntil(() -> VideoQueue.getHistory().size() == 7);
        assertEquals("Patchwork Kitchen", activity.getSupportActionBar().getTitle());
        // The first page runs from pk10Jam0001 to pk04Pie0001; the footer then adds pk03Fennel1
        // down to pk01Soup001, making ten.
        assertEquals("pk10Jam0001", VideoQueue.getHistory().get(0).getVideoId());
        assertEquals("pk04Pie0001", VideoQueue.getHistory().get(6).getVideoId());

        loadMore(results(activity).getListView());
        Screens.waitUntil(() -> VideoQueue.getHistory().size() == 10);
        assertEquals("pk03Fennel1", VideoQueue.getHistory().get(7).getVideoId());
        assertEquals("pk01Soup001", VideoQueue.getHistory().get(9).getVideoId());
    }

    private static ListFragment results(MenuActivity activity) {
        return (ListFragment) Screens.screen(activity).getChildFragmentManager()
                .findFragmentById(R.id.search_list_fragment);
    }

    /** Presses the list's "Load more..." footer. */
    private static void loadMore(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // The footer is the adapter's last item, at getCount() - 1, and tapping its view triggers
        // it.
        Screens.tap(adapter.getView(adapter.getCount() - 1, null, list));
    }

    private static void click(ListView list, int position) {
        // The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Screens.idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match, or null when the tree has none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
