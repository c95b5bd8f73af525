/*
 * Tests the Subscriptions screen of MenuActivity against a local YouTubeServer: refreshing the
 * account's channels, each row's option spinner, filtering, and ticking a channel in and out of
 * collections. Before each test, setUp starts the server, prepares the device and account through
 * Screens, and opens the database; each test then seeds AppData and launches. Rows are found by
 * their title text, so the assertions depend on the channel titles the server returns.
 */
package uk.co.garlevel.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.log.AppData;
import stubs.kodi.KodiStandIn;
import stubs.youtube.YouTubeServer;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.MyCollection;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.ui.fragment.ChannelCollectionsFragment;
import uk.co.garlevel.remote.ui.fragment.SubscriptionsFragment2;

/** J9 (subscriptions) and J12 (a channel's collections), from the Subscriptions screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /**
     * The id the server gives "Rail Sketches"; the open-in-YouTube check expects the URL to end
     * with it, and collection membership is looked up by it.
     */
    private static final String RAIL = "UCrailSketches7Hd2kLw09p";

    private YouTubeServer youtube;
    private MenuActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started before Screens.device so its root URL can be passed in; tearDown stops it.
        youtube = YouTubeServer.start(0);
        Screens.device(youtube.getRootUrl());
        Screens.signIn();
        AppData.initDatabase(Screens.app());
    }

    @After
    public void tearDown() {
        youtube.stop();
    }

    /** The channel list inside the Subscriptions screen. */
    private ListView channels() {
        // The channel list is a child fragment of the screen, in sub_list_fragment_frame, so it is
        // reached through the screen's child fragment manager and looked up again on every call
        // because navigation replaces the screen.
        Fragment screen = Screens.screen(activity);
        return ((ListFragment) screen.getChildFragmentManager().findFragmentById(R.id.sub_list_fragment_frame)).getListView();
    }

    /**
     * For screens that are themselves a ListFragment, such as the channel's collections screen.
     */
    private ListView list() {
        return ((ListFragment) Screens.screen(activity)).getListView();
    }

    /**
     * A 360dp-wide configuration with native graphics gives real text measurement, so the one-line
     * checks below depend on actual widths.
     */
    @Test
    @Config(qualifiers = "w360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refreshImportsTheAccountsSubscriptionsAndEachRowActs() throws Exception {
        // One channel is cached before launch; after the refresh the database, the list and the
        // progress maximum all expect four channels.
        AppData.cacheSubscriptions(Screens.app(), Arrays.asList(new Subscription("UCgone", "Gone Channel", "UUgone", null)));
        activity = Screens.launch();
        Screens.tapMenu(activity, R.id.action_refresh);
        // The refresh shows a ProgressDialog; the wait ends when it is dismissed, and its maximum
        // is then compared with the channel count.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Screens.waitUntil(() -> !progress.isShowing());

        assertEquals(4, progress.getMax());
        assertEquals(4, AppData.getSubscriptions(activity).size());
        assertEquals(4, channels().getCount());
        // Runs pending main-looper work so the rows are laid out before their line counts are
        // read.
        Screens.idle();
        // The row's option spinner leaves the title and the count their room: one line each here.
        View birding = Screens.row(channels(), R.id.channel_title, "Lowland Birding");
        assertEquals(1, ((TextView) birding.findViewById(R.id.channel_title)).getLineCount());
        assertEquals(1, ((TextView) birding.findViewById(R.id.channel_collections)).getLineCount());

        // Tapping a channel opens its videos in SearchFragment; going back restores the
        // Subscriptions screen so the rows below can be found again.
        Screens.tapRow(channels(), R.id.channel_title, "Rail Sketches");
        assertTrue(Screens.screen(activity) instanceof SearchFragment);
        activity.onBackPressed();
        Screens.idle();

        // Screens.pick calls the spinner's listener directly; "Open in YouTube" must start an
        // ACTION_VIEW intent for the channel's URL.
        Screens.pick(Screens.row(channels(), R.id.channel_title, "Rail Sketches").findViewById(R.id.vertSpinner), "Open in YouTube");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith("/channel/" + RAIL));

        // The app takes Kodi's address from the RemoteData preferences, so they are committed
        // before the option is picked.
        KodiStandIn kodi = KodiStandIn.start(0, null, null);
        try {
            Screens.app().getSharedPreferences("RemoteData", 0).edit()
                    .putString("IP_ADDRESS", "127.0.0.1").putString("PORT", String.valueOf(kodi.getHttpPort())).commit();
            Screens.pick(Screens.row(channels(), R.id.channel_title, "Rail Sketches").findViewById(R.id.vertSpinner), "Queue Latest Uploads");
            // Five of the channel's uploads reach Kodi, the first being rs05Night01.
            Screens.waitUntil(() -> kodi.getPlaylist().size() == 5);
            assertTrue(kodi.getPlaylist().get(0).endsWith("rs05Night01"));
        } finally {
            kodi.stop();
        }

        // Lower-case "bird" leaves only "Lowland Birding"; Screens.row throws when no row matches,
        // so the last line is itself the check.
        Screens.filter(activity, "bird");
        Screens.waitUntil(() -> channels().getCount() == 1);
        Screens.idle();
        Screens.row(channels(), R.id.channel_title, "Lowland Birding");
    }

    @Test
    public void aChannelIsTickedInAndOutOfCollections() {
        // Two channels are cached and only UCbird is put in "Trains", so its row reads "1
        // collection" while Rail Sketches starts in none.
        AppData.cacheSubscriptions(Screens.app(), Arrays.asList(new Subscription(RAIL, "Rail Sketches", "UUrail", null),
                new Subscription("UCbird", "Lowland Birding", "UUbird", null)));
        // The first element of what addCollection returns is used as the new collection's id.
        AppData.addToCollection((int) AppData.addCollection("Trains")[0], "UCbird");
        activity = Screens.launch();
        assertEquals("1 collection", ((TextView) Screens.row(channels(), R.id.channel_title, "Lowland Birding")
                .findViewById(R.id.channel_collections)).getText().toString());
        Screens.pick(Screens.row(channels(), R.id.channel_title, "Rail Sketches").findViewById(R.id.vertSpinner), "Edit Collections");
        assertTrue(Screens.screen(activity) instanceof ChannelCollectionsFragment);

        // Each tap toggles membership: ticked, unticked, then ticked again, so Rail Sketches ends
        // up in Trains.
        Screens.tapRow(list(), R.id.collection_title, "Trains");
        assertTrue(list().isItemChecked(0));
        assertTrue(AppData.getCollectionsForChannel(RAIL).get(0).isSelected());
        Screens.tapRow(list(), R.id.collection_title, "Trains");
        assertFalse(AppData.getCollectionsForChannel(RAIL).get(0).isSelected());
        Screens.tapRow(list(), R.id.collection_title, "Trains");

        // A new collection with the channel already in it.
        Screens.tapMenu(activity, R.id.action_add_collection);
        // The dialog's checkbox offers to add the current channel; ticking it puts Rail Sketches
        // in Railways as well, so every collection for RAIL is selected afterwards.
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Add_Channel), ((CheckBox) add.findViewById(R.id.editCollectionSubs)).getText().toString());
        ((EditText) add.findViewById(R.id.collectionName)).setText("Railways");
        ((CheckBox) add.findViewById(R.id.editCollectionSubs)).setChecked(true);
        Screens.tap(add.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, list().getCount());
        for (MyCollection collection : AppData.getCollectionsForChannel(RAIL)) assertTrue(collection.getTitle(), collection.isSelected());

        // Upper-case "WAYS" still matches Railways, leaving one row, and that row keeps its tick
        // under the filter.
        Screens.filter(activity, "WAYS");
        Screens.waitUntil(() -> list().getCount() == 1);
        assertTrue(list().isItemChecked(0));
        // Added while filtering: it shows, unticked, and the ticked row keeps its tick.
        Screens.tapMenu(activity, R.id.action_add_collection);
        add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.collectionName)).setText("Waysides");
        ((CheckBox) add.findViewById(R.id.editCollectionSubs)).setChecked(false);
        // Waysides is created unticked; positions are looked up by title because the order of the
        // two rows is not assumed.
        Screens.tap(add.getButton(DialogInterface.BUTTON_POSITIVE));
        Screens.waitUntil(() -> list().getCount() == 2);
        Screens.idle();
        assertTrue(list().isItemChecked(list().getPositionForView(Screens.row(list(), R.id.collection_title, "Railways"))));
        assertFalse(list().isItemChecked(list().getPositionForView(Screens.row(list(), R.id.collection_title, "Waysides"))));
        Screens.filter(activity, null);

        // This menu item leads back to the Subscriptions screen, where Rail Sketches now counts
        // both Trains and Railways.
        Screens.tapMenu(activity, R.id.action_add_search);
        assertTrue(Screens.screen(activity) instanceof SubscriptionsFragment2);
        assertEquals("2 collections", ((TextView) Screens.row(channels(), R.id.channel_title, "Rail Sketches")
                .findViewById(R.id.channel_collections)).getText().toString());
    }
}
