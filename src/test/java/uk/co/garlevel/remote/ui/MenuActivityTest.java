/*
 * Tests MenuActivity under Robolectric: its starting screen, bottom navigation, bottom sheet, back
 * handling and account dialogs. Each test sets up the device through Screens and caches one
 * subscription, and most then sign in before launching. After each tap or back press they check
 * which fragment is on screen, which dialog was shown and what AppData kept. Other tests leave out
 * the sign-in or the Play services package, recreate the activity, or log out and check what data
 * is cleared.
 */
package uk.co.garlevel.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Playlist;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.ui.fragment.CollectionsFragment;
import uk.co.garlevel.remote.ui.fragment.PlaylistFragment;
import uk.co.garlevel.remote.ui.fragment.SettingsFragment;
import uk.co.garlevel.remote.ui.fragment.SubscriptionsFragment2;

/** J1 (start, navigation, back) and J2's account dialog, driven through MenuActivity. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Before
    public void setUp() {
        Screens.device(null);
        AppData.initDatabase(Screens.app());
        // One cached channel means the collections tab finds subscriptions, unless a test clears
        // them.
        AppData.cacheSubscriptions(Screens.app(), Collections.singletonList(
                new Subscription("UCrail", "Rail Sketches", "UUrail", null)));
    }

    @Test
    public void startShowsSubscriptionsAndEachNavItemOpensItsScreen() {
        Screens.signIn();
        MenuActivity activity = Screens.launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertNotNull(activity.getSupportActionBar());
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation_view);
        // Five navigation items, with subscriptions selected, the sheet collapsed and no dialog
        // showing at start.
        assertEquals(5, nav.getMenu().size());
        assertEquals(R.id.nav_subscription, nav.getSelectedItemId());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED,
                BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState());
        assertTrue(Screens.screen(activity) instanceof SubscriptionsFragment2);
        assertNull(ShadowDialog.getLatestDialog());

        Screens.tapNav(activity, R.id.nav_playlist);
        assertTrue(Screens.screen(activity) instanceof PlaylistFragment);
        Screens.tapNav(activity, R.id.nav_collections);
        assertTrue(Screens.screen(activity) instanceof CollectionsFragment);
        Screens.tapNav(activity, R.id.nav_settings);
        assertTrue(Screens.screen(activity) instanceof SettingsFragment);

        Screens.tapNav(activity, R.id.nav_search);
        // The search tab opens a query dialog, and confirming a query opens SearchFragment.
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.searchQuery)).setText("soup");
        Screens.tap(search.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Screens.screen(activity) instanceof SearchFragment);
    }

    @Test
    public void collectionsWithoutSubscriptionsOffersTheImport() {
        // With the cached subscriptions cleared, opening collections should offer the import
        // instead of the list.
        AppData.cacheSubscriptions(Screens.app(), null);
        Screens.signIn();
        MenuActivity activity = Screens.launch();
        Screens.tapNav(activity, R.id.nav_settings);

        Screens.tapNav(activity, R.id.nav_collections);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Please_Import),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the import offer leads to the subscriptions screen.
        Screens.tap(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Screens.screen(activity) instanceof SubscriptionsFragment2);
    }

    @Test
    public void backCollapsesTheSheetThenPopsScreensThenAsksBeforeLeaving() {
        Screens.signIn();
        MenuActivity activity = Screens.launch();
        View sheet = activity.findViewById(R.id.bottom_sheet);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);

        Screens.tap(sheet);
        // The main looper is idled for two seconds of clock time, so the sheet has reached its new
        // state before it is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        // Back first collapses an expanded sheet and shows the toolbar again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        Screens.tapNav(activity, R.id.nav_settings);
        // Back from settings returns to the subscriptions screen.
        activity.onBackPressed();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof SubscriptionsFragment2);

        Dialog asked = null;
        // Back is pressed up to three times until the exit dialog appears, so the test does not
        // fix how many presses lead up to it.
        for (int i = 0; i < 3 && asked == null; i++) {
            activity.onBackPressed();
            Screens.idle();
            asked = ShadowDialog.getLatestDialog();
        }
        assertEquals(activity.getString(R.string.Exit_Application_Confirmation),
                ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        // While it asks, the screen stays as it was, and accepting finishes the activity.
        assertTrue(Screens.screen(activity) instanceof SubscriptionsFragment2);
        Screens.tap(((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    /** Recreated, as on a turn of the screen, the activity keeps its screen, its navigation and its sheet. */
    @Test
    public void recreatedActivityKeepsItsScreenNavigationAndSheet() {
        Screens.signIn();
        // The controller is kept so that the same activity can be recreated later.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        Screens.idle();
        controller.get().showFragment(new SearchFragment.Builder().setSearchQuery("soup").build());
        Screens.idle();

        // After recreation the search screen is still shown, and both navigation and the sheet
        // still respond.
        MenuActivity activity = controller.recreate().get();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof SearchFragment);
        Screens.tapNav(activity, R.id.nav_settings);
        assertTrue(Screens.screen(activity) instanceof SettingsFragment);
        Screens.tap(activity.findViewById(R.id.bottom_sheet));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState());
    }

    @Test
    public void withoutAccountTheLoginDialogLeadsToThePickerAndThenThePendingScreen() {
        // There is no sign-in here, so the playlist tab shows the login dialog instead of the
        // playlists.
        MenuActivity activity = Screens.launch();
        Screens.tapNav(activity, R.id.nav_playlist);

        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertTrue(((TextView) login.findViewById(R.id.privacyPolicyLink)).getText().length() > 0);
        assertNotNull((Switch) login.findViewById(R.id.multipleChannelsSwitch));
        Screens.tap(login.getButton(DialogInterface.BUTTON_POSITIVE));

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Accepting login starts the account picker for a result with request code 1000, and no
        // credential is stored yet.
        assertEquals(1000, picker.requestCode);
        assertNull(AppData.getCredentialOrFallback(activity));
        // Handing back an account name from the picker stores a credential and opens the playlist
        // screen that was waiting.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Screens.ACCOUNT));
        Screens.idle();

        assertNotNull(AppData.getCredentialOrFallback(activity));
        assertTrue(Screens.screen(activity) instanceof PlaylistFragment);
    }

    @Test
    public void missingPlayServicesShowsItsErrorDialog() {
        // Without the Play services package, the playlist tab shows a framework AlertDialog and
        // leaves the screen unchanged.
        shadowOf(Screens.app().getPackageManager()).deletePackage("com.google.android.gms");
        Screens.signIn();
        MenuActivity activity = Screens.launch();
        Screens.tapNav(activity, R.id.nav_playlist);

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof android.app.AlertDialog && error.isShowing());
        assertTrue(Screens.screen(activity) instanceof SubscriptionsFragment2);
    }

    @Test
    public void deleteYouTubeDataLogsOutAndClearsTheCachedData() {
        Screens.signIn();
        // A collection and a playlist are stored so that logging out has data to clear.
        AppData.addCollection("Trains");
        AppData.cachePlaylists(Screens.app(), Collections.singletonList(new Playlist("PLrail", "Rail")));
        MenuActivity activity = Screens.launch();
        Screens.tapNav(activity, R.id.nav_settings);

        SettingsFragment settings = (SettingsFragment) Screens.screen(activity);
        // The LOGOUT preference asks for confirmation, which is accepted below.
        settings.findPreference("LOGOUT").performClick();
        Screens.idle();
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        assertNull(AppData.getCredentialOrFallback(Screens.app()));
        assertTrue(AppData.getSubscriptions(Screens.app()).isEmpty());
        assertTrue(AppData.getAllCollections().isEmpty());
        assertEquals("Never", AppData.getPlaylistsRefreshTime(Screens.app()));
        // Only the Liked Videos entry may be left after the playlists are cleared.
        for (Playlist playlist : AppData.getPlaylists()) assertEquals("like", playlist.getId());
    }
}
