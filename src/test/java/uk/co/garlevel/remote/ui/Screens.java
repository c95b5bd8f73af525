package uk.co.garlevel.remote.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.log.AppData;
import app.youtube.task.VideoQueue;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.ui.fragment.PlayerFragment;

/**
 * What the screen tests share: the device as the app expects it, starting MenuActivity, and
 * driving it like a user.
 */
final class Screens {

    static final String ACCOUNT = "sam@example.com";

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Play services present, the accounts permission granted, Kodi's setup dialog turned off and
     * YouTube pointed at this machine ({@code youtubeRoot}, or a closed port).
     */
    static void device(String youtubeRoot) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AppData.setSetupIgnored(app(), true);
        // The chosen player and the queue are kept statically: a fresh app process has neither.
        PlayerFragment.setPlayer(null);
        VideoQueue.getQueue().clear();
        System.setProperty("youtube.api.root", youtubeRoot != null ? youtubeRoot : "http://127.0.0.1:9/");
        try {
            Picasso.get();
        } catch (IllegalStateException noProvider) {
            // Robolectric does not create the manifest's PicassoProvider, which gives Picasso.get() its context.
            Picasso.setSingletonInstance(new Picasso.Builder(app()).build());
        }
    }

    /** A Google account on the device, chosen in the app. */
    static void signIn() {
        shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
        AppData.setAccountName(app(), ACCOUNT);
    }

    static MenuActivity launch() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen shown in the navigation frame. */
    static Fragment screen(MenuActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_framelayout);
    }

    static void tapNav(MenuActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        idle();
    }

    /** Picks an item of the toolbar's menu. */
    static void tapMenu(MenuActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The list row whose text view {@code textId} shows {@code text}. */
    static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + text);
    }

    static void tapRow(ListView list, int textId, String text) {
        View row = row(list, textId, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Types into the toolbar's filter; null closes it. */
    static void filter(MenuActivity activity, String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.search_filter);
        if (text == null) {
            item.collapseActionView();
        } else {
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(text, false);
        }
        idle();
    }

    /**
     * Picks an option of a spinner the way the framework reports it: the listener gets the
     * option's view (Robolectric's own setSelection passes none).
     */
    static void pick(Spinner spinner, String option) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (option.equals(spinner.getAdapter().getItem(i))) {
                View view = spinner.getAdapter().getView(i, null, spinner);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, view, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    static void tap(View view) {
        view.performClick();
        idle();
    }
}
