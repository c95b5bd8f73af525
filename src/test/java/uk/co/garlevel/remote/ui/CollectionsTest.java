/*
 * Tests the collections screen under Robolectric: creating, editing, renaming, deleting, filtering
 * and opening collections. Each test starts signed in, with two channels cached and the
 * collections tab open. It drives menus, dialogs, row spinners and the filter through Screens
 * helpers, then checks both the list on screen and what AppData stored. list, row and tapRow find
 * the ListView of whatever screen is current and its rows by collection title. save fills in and
 * confirms the latest collection dialog.
 */
package uk.co.garlevel.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.MyCollection;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.ui.fragment.CollectionsFragment;
import uk.co.garlevel.remote.ui.fragment.SubscriptionsFragment;

/** J11: collections are created, edited, renamed, deleted, filtered and opened. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    private MenuActivity activity;

    @Before
    public void setUp() {
        Screens.device(null);
        Screens.signIn();
        AppData.initDatabase(Screens.app());
        // The two channels are cached before launch, so a collection's editor has two rows to
        // tick.
        AppData.cacheSubscriptions(Screens.app(), Arrays.asList(
                new Subscription("UCbird", "Lowland Birding", "UUbird", null),
                new Subscription("UCrail", "Rail Sketches", "UUrail", null)));
        activity = Screens.launch();
        Screens.tapNav(activity, R.id.nav_collections);
    }

    private ListView list() {
        // The list is looked up again on every call, so it follows the app from the collections
        // list into the editor and back.
        return ((ListFragment) Screens.screen(activity)).getListView();
    }

    private View row(String title) {
        return Screens.row(list(), R.id.collection_title, title);
    }

    private void tapRow(String title) {
        Screens.tapRow(list(), R.id.collection_title, title);
    }

    /** Fills and saves the collection dialog the menu or a row option opened. */
    private void save(String name, boolean editNow) {
        // This is the dialog most recently shown, which the tap just before opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.collectionName)).setText(name);
        ((CheckBox) dialog.findViewById(R.id.editCollectionSubs)).setChecked(editNow);
        Screens.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private List<MyCollection> stored() {
        return AppData.getAllCollections();
    }

    @Test
    public void createEditAndOpenCollections() {
        Screens.tapMenu(activity, R.id.action_add);
        save("Trains", false);
        // An empty collection shows "0 channels", in the plural.
        assertEquals("0 channels", ((TextView) row("Trains").findViewById(R.id.collection_channels)).getText().toString());

        // Created straight into its editor, where channels are ticked in and out.
        Screens.tapMenu(activity, R.id.action_add);
        save("Birds", true);
        assertTrue(Screens.screen(activity) instanceof SubscriptionsFragment);
        // The ID of "Birds" is found by title, so the order of stored collections does not matter.
        int birds = stored().get(0).getTitle().equals("Birds") ? stored().get(0).getId() : stored().get(1).getId();
        ListView editor = list();
        // Row 0 ("Lowland Birding") is ticked, then row 1 is ticked and unticked, which should
        // leave one channel linked.
        editor.performItemClick(editor.getChildAt(0), 0, 0);
        editor.performItemClick(editor.getChildAt(1), 1, 1);
        editor.performItemClick(editor.getChildAt(1), 1, 1);
        // Pending main-thread work runs before the links are read from the database.
        Screens.idle();
        assertEquals(1, AppData.loadSubscriptions(activity, birds).size());
        assertEquals("Lowland Birding", AppData.loadSubscriptions(activity, birds).get(0).getTitle());
        // The action_add_search item in the editor returns to the collections list.
        Screens.tapMenu(activity, R.id.action_add_search);
        assertTrue(Screens.screen(activity) instanceof CollectionsFragment);
        // One channel gives the singular "1 channel".
        assertEquals("1 channel", ((TextView) row("Birds").findViewById(R.id.collection_channels)).getText().toString());

        // A collection with channels opens its feed, an empty one its editor.
        tapRow("Birds");
        assertTrue(Screens.screen(activity) instanceof SearchFragment);
        // A feed is whole: it has no "Load more..." footer.
        assertEquals(0, ((ListFragment) Screens.screen(activity).getChildFragmentManager()
                .findFragmentById(R.id.search_list_fragment)).getListView().getFooterViewsCount());
        activity.onBackPressed();
        Screens.idle();
        // "Trains" has no channels, so tapping it opens the editor instead of a feed.
        tapRow("Trains");
        assertTrue(Screens.screen(activity) instanceof SubscriptionsFragment);
    }

    @Test
    public void renameDeleteFilterAndRefuseAnEmptyName() {
        // These are written straight to the database. Leaving for settings and coming back reloads
        // the list so they show.
        AppData.addCollection("Trains");
        AppData.addCollection("Birds");
        Screens.tapNav(activity, R.id.nav_settings);
        Screens.tapNav(activity, R.id.nav_collections);

        Screens.tapMenu(activity, R.id.action_add);
        save("", false);
        assertEquals(activity.getString(R.string.Provide_Collection_Name), waitForToast());
        // An empty name shows the toast and stores nothing, so the two collections stay.
        assertEquals(2, stored().size());

        Screens.pick(row("Trains").findViewById(R.id.vertSpinner), "Rename Collection");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog opens already holding the current name.
        assertEquals("Trains", ((EditText) rename.findViewById(R.id.collectionName)).getText().toString());
        save("Steam", false);
        // Finding a row titled "Steam" is the check that the rename reached the list.
        row("Steam");

        Screens.pick(row("Birds").findViewById(R.id.vertSpinner), "Delete Collection");
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, stored().size());
        // The row is gone from the screen as well as from the database.
        assertEquals(1, list().getCount());

        AppData.addCollection("Stations");
        Screens.tapNav(activity, R.id.nav_settings);
        Screens.tapNav(activity, R.id.nav_collections);
        assertEquals(2, list().getCount());
        // The filter "STAT" in capitals matches "Stations" but not "Steam". The list updates
        // later, hence the wait.
        Screens.filter(activity, "STAT");
        Screens.waitUntil(() -> list().getCount() == 1);
        Screens.idle();
        row("Stations");

        // Created while the filter is in use, it shows among the filtered rows.
        Screens.tapMenu(activity, R.id.action_add);
        save("Statues", false);
        // "Statues" also matches "STAT", so the filtered list grows to two.
        Screens.waitUntil(() -> list().getCount() == 2);
        Screens.idle();
        row("Statues");
    }

    private String waitForToast() {
        // The toast's text can appear after the tap, so this waits until one exists.
        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
