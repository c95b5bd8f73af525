/*
 * Main screen that holds the swappable content screens in one container, a bottom navigation bar
 * that picks them, and a bottom sheet holding the player. Screens that need YouTube access go
 * through runWithAccount, which stores the request in pendingAction and then checks Play Services,
 * a credential and the network, in that order. Each prompt it raises (Play Services fix,
 * permission or account picker) comes back through onActivityResult or the EasyPermissions
 * annotation, which calls runWithAccount again with the stored action. The sheet callback hides
 * the toolbar and navigation while the player is expanded, and tells the player fragment about
 * each change.
 */
package uk.co.garlevel.remote.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

import app.kodi.KodiConnection;
import app.log.AppData;
import app.log.YouTubeAuth;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.ui.fragment.CollectionsFragment;
import uk.co.garlevel.remote.ui.fragment.PlayerFragment;
import uk.co.garlevel.remote.ui.fragment.PlaylistFragment;
import uk.co.garlevel.remote.ui.fragment.SettingsFragment;
import uk.co.garlevel.remote.ui.fragment.SubscriptionsFragment2;
import uk.co.garlevel.remote.ui.fragment.YouTubeFragment;

public class MenuActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request codes for startActivityForResult and the permission request. onActivityResult
     * matches on the first three to know which prompt returned.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    /**
     * The last action passed to runWithAccount, kept so it can be retried after a prompt returns.
     * Every new call replaces it, so only the most recent request resumes.
     */
    private PendingAction pendingAction;

    private BottomNavigationView bottomNavigation;
    private BottomSheetBehavior bottomSheet;
    private PlayerFragment playerFragment;

    private SubscriptionsFragment2 subscriptionFragment;
    private PlaylistFragment playlistFragment;
    private CollectionsFragment collectionsFragment;
    private SettingsFragment settingsFragment;

    private Toolbar toolbar;

    /**
     * A deferred step that runs only once the account checks pass; in this class each instance
     * shows a fragment.
     */
    public interface PendingAction {
        void execute();
    }

    /**
     * Show the Google Play Services error dialog if the user can resolve the problem.
     */
    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int playStatus = apiAvailability.isGooglePlayServicesAvailable(this);
        // Errors the user cannot resolve show nothing, so runWithAccount then stops without any
        // feedback.
        if (apiAvailability.isUserResolvableError(playStatus)) showPlayServicesError(playStatus);
    }

    /**
     * Ask the user to choose an account, requesting the accounts permission first.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void showAccountDialog() {
        // EasyPermissions calls this method again when the GET_ACCOUNTS request is granted, so on
        // that second pass this branch shows the dialog.
        if(EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {

            View loginView = getLayoutInflater().inflate(R.layout.dialog_login, null);

            Spanned privacyLink = Html.fromHtml(getString(R.string.Privacy_Policy));

            TextView privacyLinkView = loginView.findViewById(R.id.privacyPolicyLink);
            privacyLinkView.setText(privacyLink);
            privacyLinkView.setMovementMethod(LinkMovementMethod.getInstance());

            final Switch multipleChannelsSwitch = loginView.findViewById(R.id.multipleChannelsSwitch);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Login_Title));
            builder.setMessage(getString(R.string.Privacy_Message));
            builder.setView(loginView);
            builder.setNegativeButton(getString(R.string.Cancel), null);
            builder.setPositiveButton(getString(R.string.Choose_Account), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // With the switch on, login is handed to YouTubeAuth together with
                    // pendingAction. Otherwise the credential's account chooser is started, and
                    // its result arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
                    if(multipleChannelsSwitch.isChecked()) {

                        YouTubeAuth.showLoginDialog(MenuActivity.this, pendingAction);

                        return;
                    } else {
                        Intent chooseAccountIntent = AppData.createYouTubeCredential(MenuActivity.this).newChooseAccountIntent();
                        startActivityForResult(chooseAccountIntent, REQUEST_ACCOUNT_PICKER);
                    }
                }
            });
            builder.create().show();

        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(this, getString(R.string.Privacy_Message), REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        }
    }

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each successful prompt retries runWithAccount with the stored action, which runs every
        // check again, so fixing one problem can lead straight to the next prompt. For example,
        // once Play Services is fixed with no login yet, the account dialog appears.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    runWithAccount(pendingAction);
                } else {
                    KodiConnection.showToast(getString(R.string.Requires_Google_Play_Services));
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker, missing extras or a missing account name leave the stored
                // account unchanged, and the retry is dropped without a message.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The name is stored first, then the pending action is retried from the
                        // top.
                        AppData.setAccountName(this, accountName);
                        runWithAccount(pendingAction);
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    runWithAccount(pendingAction);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back is used by the first step that applies: leave fullscreen video, collapse an
        // expanded player sheet, pop a screen, and only then ask whether to exit.
        if(YouTubeFragment.isFullscreen()) {
            YouTubeFragment.exitFullscreen();
            return;
        } else if(bottomSheet != null && bottomSheet.getState()==BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Greater than one keeps the bottom entry. The first screen shown by onCreate is also
            // on the back stack, so popping it would leave the container empty.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
                return;
            } else {

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Exit_Application))
                        .setMessage(getString(R.string.Exit_Application_Confirmation))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppData.initDatabase(this);

        setContentView(R.layout.activity_menu);

        // Find toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The screen fragments are built only when the layout has the nav_framelayout container.
        // New instances are made on every creation, even when the system restores the displayed
        // ones.
        if (findViewById(R.id.nav_framelayout) != null) {

            settingsFragment = new SettingsFragment();
            subscriptionFragment = new SubscriptionsFragment2();
            playlistFragment = new PlaylistFragment();
            collectionsFragment = new CollectionsFragment();

            // A recreated activity gets its screens back from the fragment manager.
            if (savedInstanceState == null)
                showFragment(subscriptionFragment);
        }

        bottomNavigation = findViewById(R.id.bottom_navigation_view);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        // The player is looked up by id in the fragment manager; the sheet callback and onStart
        // both use it.
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_sheet);

        LinearLayout sheetBase = findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(sheetBase);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                // Expanded hides the toolbar and navigation for a full-screen player, and
                // collapsed restores both. Settling only tells the player it is collapsing, and
                // any other state, such as dragging, just shows the toolbar.
                if(newState==BottomSheetBehavior.STATE_EXPANDED) {
                    toolbar.setVisibility(View.GONE);
                    bottomNavigation.setVisibility(View.GONE);
                    playerFragment.onExpanded();
                } else if(newState==BottomSheetBehavior.STATE_COLLAPSED) {
                    toolbar.setVisibility(View.VISIBLE);
                    bottomNavigation.setVisibility(View.VISIBLE);
                    playerFragment.onCollapsed();
                } else if(newState==BottomSheetBehavior.STATE_SETTLING) {
                    playerFragment.onCollapsed();
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        sheetBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the sheet only expands it from collapsed; taps on an expanded sheet do
                // nothing here.
                if(bottomSheet!=null && bottomSheet.getState()==BottomSheetBehavior.STATE_COLLAPSED) {
                    setBottomSheetExpanded(true);
                }
            }
        });

        // This is set up before the navigation selection below. That selection goes through
        // onNavigationItemSelected and runWithAccount, whose checks can show toasts through
        // KodiConnection.
        KodiConnection.init(this);

        // Open the subscription fragment
        if (savedInstanceState == null)
            bottomNavigation.setSelectedItemId(R.id.nav_subscription);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are forwarded to EasyPermissions, which calls this class's callbacks and runs
        // methods annotated for the request code, such as showAccountDialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Warn when there is no network connection
        if (!AppData.isNetworkConnected(this))
            KodiConnection.showToast(getString(R.string.No_Internet));

        // On return to the activity the collapsed-sheet layout is applied again, because the sheet
        // callback fires only on state changes. Each view is checked for null first.
        if(bottomSheet!=null && bottomSheet.getState()==BottomSheetBehavior.STATE_COLLAPSED) {
            if(toolbar!=null) toolbar.setVisibility(View.VISIBLE);
            if(bottomNavigation!=null) bottomNavigation.setVisibility(View.VISIBLE);
            if(playerFragment!=null) playerFragment.onCollapsed();
        }
    }

    public void setBottomSheetExpanded(boolean expanded) {
        // Changing the state triggers the sheet callback set in onCreate, which updates the
        // toolbar, the navigation and the player.
        if(expanded) bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        else bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void showFragment(Fragment fragment) {
        // Put the fragment into the 'nav_framelayout' container and add it to the back stack
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.nav_framelayout, fragment);
        // Every screen is added to the back stack without a name, and onBackPressed relies on this
        // when it pops.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The dialog's result comes back to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
     */
    void showPlayServicesError(int connectionStatusCode) {
        // Get the error dialog from Google Play services
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);

        dialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Search and settings open without any account check. Subscriptions and playlists go
        // through runWithAccount, and collections need at least one stored subscription.
        if (itemId == R.id.nav_search) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final View searchView = getLayoutInflater().inflate(R.layout.dialog_search, null);

            builder.setTitle(getString(R.string.Video_Search));
            builder.setView(searchView);

            builder.setPositiveButton(getString(R.string.Search), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The query is read when the button is pressed, and an empty query is passed
                    // on as it is.
                    String searchQuery = ((EditText) searchView.findViewById(R.id.searchQuery)).getText().toString();

                    SearchFragment.Builder searchBuilder = new SearchFragment.Builder();
                    searchBuilder.setSearchQuery(searchQuery);
                    SearchFragment searchFragment = searchBuilder.build();
                    showFragment(searchFragment);

                }
            });

            builder.setNegativeButton(getString(R.string.Cancel), null);

            builder.show();

        } else if (itemId == R.id.nav_subscription) {

            runWithAccount(new PendingAction() {
                @Override
                public void execute() {
                    showFragment(subscriptionFragment);
                }
            });

        } else if (itemId == R.id.nav_playlist) {

            runWithAccount(new PendingAction() {
                @Override
                public void execute() {
                    showFragment(playlistFragment);
                }
            });

        } else if (itemId == R.id.nav_collections) {

            // With no stored subscriptions, the user is offered the subscriptions screen instead,
            // again behind the account checks.
            if (AppData.getSubscriptions(this).size() > 0) {

                showFragment(collectionsFragment);

            } else {

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Missing_Subscriptions))
                        .setMessage(getString(R.string.Please_Import))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                runWithAccount(new PendingAction() {
                                    @Override
                                    public void execute() {
                                        showFragment(subscriptionFragment);
                                    }
                                });
                            }
                        })
                        .create().show();
            }


        } else if (itemId == R.id.nav_settings) {

            showFragment(settingsFragment);

        }

        // Returning true marks the tapped item as selected in the bar, even when a dialog or
        // prompt is shown instead of a screen.
        return true;
    }


    public void runWithAccount(PendingAction action) {

        // Remember pending action in case this causes reauth
        pendingAction = action;

        // A null credential counts as not logged in. Each failed check returns without running the
        // action, which stays in pendingAction for the prompt's result to retry. A network failure
        // only shows a toast and nothing retries it, and a null action runs the checks and does
        // nothing more.
        boolean hasCredential = AppData.getCredentialOrFallback(this) != null;

        // Google Play Services Missing?
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
            return;
        }

        // Login Required?
        if (!hasCredential) {
            showAccountDialog();
            return;
        }

        // Network Connected?
        if (!AppData.isNetworkConnected(this)) {
            KodiConnection.showToast(getString(R.string.No_Network));
            return;
        }

        // Execute pending action now we're good to go
        if (action != null) action.execute();
    }

    /**
     * Nothing is done on denial, so the pending action does not run; a grant is handled by the
     * annotated showAccountDialog instead.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }
}
