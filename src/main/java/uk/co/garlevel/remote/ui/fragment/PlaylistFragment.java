/*
 * Shows the user's playlists in a child list fragment, with a refresh action, a search filter and
 * a last-refreshed label. onResume or the refresh menu item starts a fetch. The fetch runs a
 * RemoteFetchTask on the thread pool. Its callback stores the result unless an auth error came
 * first, updates the label, and tells the child list to reload from the AppData cache. The search
 * box filters that same child's adapter, so the child instance made in the constructor is shared
 * by the fetch callback, the view setup and the menu.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.List;

import app.youtube.task.RemoteFetchTask;
import app.youtube.task.ResultCallback;
import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Playlist;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.adapter.PlaylistAdapter;

public class PlaylistFragment extends Fragment {

    /**
     * Made once per fragment instance, so every onViewCreated attaches this same child, and the
     * fetch callback and search filter reach the child that is on screen.
     */
    private PlaylistListFragment playlistListFragment;
    /**
     * Built anew in each onViewCreated and reused by every fetch; the callback hides it rather
     * than dismissing it, so the next show() can reopen it.
     */
    private ProgressDialog progressDialog;

    public PlaylistFragment(){
        playlistListFragment = new PlaylistListFragment();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A null cache starts no fetch. A cache of zero or one playlist starts one, so a single
        // cached playlist is refetched on each resume, while two or more are kept.
        List<Playlist> cachedPlaylists = AppData.getPlaylists();
        if (cachedPlaylists != null) {
            if (cachedPlaylists.size() <= 1) {
                fetchPlaylists();
            }
        }
    }

    private void fetchPlaylists() {
        // Nothing is fetched without a credential. The same credential is passed to
        // RemoteFetchTask below.
        if (AppData.getCredentialOrFallback(getContext()) == null)return;

        // progressDialog is created in onViewCreated, so this method must run only after that.
        progressDialog.show();
        // Clears the cached playlists before the task starts; onResult stores the loaded ones.
        AppData.cachePlaylists(getContext(), null);

        // The callback writes the cache and updates the UI, and the fetch writes nothing itself;
        // failed belongs to this one callback, so each fetch starts with it false.
        RemoteFetchTask.ChannelLoader playlistLoader = new RemoteFetchTask.ChannelLoader(new ResultCallback<List<Playlist>>() {
            /** Set by onError: the list that follows is incomplete and is not stored. */
            private boolean failed;

            @Override
            public void onResult(List<Playlist> loadedPlaylists) {
                // A fragment that was left while the fetch ran has no host, or no view, any more.
                if (getActivity() == null) return;
                // After onError the cache stays as it was cleared at the start of this fetch.
                if (!failed)
                    AppData.cachePlaylists(getContext(),loadedPlaylists);
                TextView lastUpdated = getActivity().findViewById(R.id.playlist_last_updated);
                if (lastUpdated != null)
                    lastUpdated.setText(String.format("Last refreshed: %s", AppData.getPlaylistsRefreshTime(getContext())));
                // The child reads AppData.getPlaylists() again rather than taking loadedPlaylists,
                // so it shows exactly what the cache holds now.
                playlistListFragment.reloadPlaylists();
                progressDialog.hide();
            }
            @Override
            public void onError(UserRecoverableAuthIOException error) {
                failed = true;
                AppData.logError("Need token again");
                // Opens the recovery screen carried by the exception so the user can grant access
                // again, with request code 1000.
                startActivityForResult(error.getIntent(),1000);
            }

        });

        final RemoteFetchTask playlistFetchTask = new RemoteFetchTask(AppData.getCredentialOrFallback(getContext()), playlistLoader);
        playlistFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Touching outside is disabled in onViewCreated, so this runs only when the dialog is
        // cancelled another way, such as the back key; it stops the task with interruption
        // allowed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                playlistFetchTask.cancel(true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.playlist_fragment_layout, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            // Outside a MenuActivity the item still counts as handled but nothing is fetched;
            // runWithAccount decides when, or whether, fetchPlaylists runs.
            if (getActivity() instanceof MenuActivity) {
                ((MenuActivity)getActivity()).runWithAccount(new MenuActivity.PendingAction() {
                    @Override
                    public void execute() {
                        fetchPlaylists();

                    }
                });
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        androidx.appcompat.app.ActionBar actionBar  = null;
        if(getActivity() != null)
            actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.Playlists));
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Fetching Playlists...");
        progressDialog.setCanceledOnTouchOutside(false);

        TextView lastUpdated = view.findViewById(R.id.playlist_last_updated);
        // Fills the label from the cache when the view appears; a fetch later overwrites it
        // through the activity's view lookup.
        lastUpdated.setText(String.format("Last refreshed: %s", AppData.getPlaylistsRefreshTime(getContext())));

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace rather than add, so a recreated view hosts one copy of the child, not a stacked
        // second one.
        transaction.replace(R.id.playlist_list_fragment_frame, playlistListFragment);
        transaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_refresh, menu);
        final MenuItem searchMenu = menu.findItem(R.id.search_filter);
        final SearchView searchView = (SearchView) searchMenu.getActionView();

        // Filters the playlist list as the query text changes
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (playlistListFragment != null) {
                    // The instanceof check also rejects a null adapter, which is the case before
                    // the child's onActivityCreated sets one.
                    if (playlistListFragment.getListAdapter() instanceof PlaylistAdapter) {
                        final PlaylistAdapter adapter = (PlaylistAdapter)
                                playlistListFragment.getListAdapter();
                        if (adapter != null) {
                            adapter.getFilter().filter(newText);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because
                // filtering already happens on each text change.
                return false;
            }

        };

        searchView.setOnQueryTextListener(queryTextListener);
    }
}
