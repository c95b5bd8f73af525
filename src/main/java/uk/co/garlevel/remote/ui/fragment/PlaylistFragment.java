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
import androidx.fragment.app.n;

import java.util.List;

import app.youtube.task.RemoteFetchTask;
import app.youtube.task.ResultCallback;
import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Playlist;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.adapter.PlaylistAdapter;

public class PlaylistFragment extends Fragment {

    private PlaylistListFragment playlistListFragment;
    private ProgressDialog progressDialog;

    public PlaylistFragment(){
        // The list fragment is created once, so onResult reloads the same instance that is placed
        // in the frame.
        playlistListFragment = new PlaylistListFragment();
    }


    @Override
    public void e0() {
        super.e0();
        List<Playlist> cachedPlaylists = AppData.d();
        if (cachedPlaylists != null) {
            // A fetch starts only when the cached list has zero or one entries. A null list skips
            // the fetch entirely, so nothing loads until the list is non-null.
            if (cachedPlaylists.size() <= 1) {
                fetchPlaylists();
            }
        }
    }

    private void fetchPlaylists() {
        // Nothing is fetched when AppData.b(x()) is null. That same value is passed to
        // RemoteFetchTask below.
        if (AppData.b(x()) == null)return;

        // progressDialog is created in a(View, Bundle), so this method must run only after that.
        progressDialog.show();
        // Passes null to the same two-argument call that onResult later gives the loaded list.
        // This happens before the task starts.
        AppData.b(x(), null);

        RemoteFetchTask.ChannelLoader channelLoader = new RemoteFetchTask.ChannelLoader(new ResultCallback<List<Playlist>>() {
            @Override
            public void onResult(List<Playlist> loadedPlaylists) {
                AppData.b(x(),loadedPlaylists);
                TextView playlist_last_updated = q().findViewById(R.id.playlist_last_updated);
                playlist_last_updated.setText(String.format("Last refreshed: %s", AppData.i(x())));
                playlistListFragment.reloadPlaylists();
                progressDialog.hide();
            }
            @Override
            public void onError(e.b.b.a.c.d.a.b.a.d_2 error) {
                AppData.d("Need token again");
                a(error.a(),1000);
            }

        });

        final RemoteFetchTask channelFetchTask = new RemoteFetchTask(AppData.b(x()), channelLoader);
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
        // AsyncTasks on the default serial executor.
        channelFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        // Each fetch replaces the listener, so cancelling the dialog interrupts only the latest
        // task.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                channelFetchTask.cancel(true);
            }
        });
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.playlist_fragment_layout, container, false);
    }

    @Override
    public boolean b(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            if (q() instanceof MenuActivity) {
                ((MenuActivity)q()).runWithAccount(new MenuActivity.PendingAction() {
                    @Override
                    public void execute() {
                        fetchPlaylists();

                    }
                });
            }
            // The refresh item counts as handled even when the host is not a MenuActivity and
            // nothing runs.
            return true;
        }

        return super.b(item);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        this.h(true);

        androidx.appcompat.app.a actionBar  = null;
        if(q() != null)
            actionBar = ((androidx.appcompat.app.d_2) q()).l();

        if (actionBar != null) {
            actionBar.a(b(R.string.Playlists));
        }

        String title = "Fetching Playlists...";

        progressDialog = new ProgressDialog(x());
        progressDialog.setMessage(title);
        progressDialog.setCanceledOnTouchOutside(false);

        TextView playlist_last_updated = view.findViewById(R.id.playlist_last_updated);
        playlist_last_updated.setText(String.format("Last refreshed: %s", AppData.i(x())));

        n fragmentManager = w().a();
        fragmentManager.a(R.id.playlist_list_fragment_frame, playlistListFragment);
        fragmentManager.a();
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_refresh, menu);
        final MenuItem searchMenu = menu.findItem(R.id.search_filter);
        final SearchView searchView = (SearchView) searchMenu.getActionView();

        // Filters the playlist list as the query text changes
        SearchView.m queryTextListener = new SearchView.m() {
            @Override
            public boolean a(String newText) {
                if (playlistListFragment != null) {
                    // Until the list fragment holds a PlaylistAdapter, typed text filters nothing.
                    if (playlistListFragment.w0() instanceof PlaylistAdapter) {
                        final PlaylistAdapter adapter = (PlaylistAdapter)
                                playlistListFragment.w0();
                        if (adapter != null) {
                            adapter.getFilter().filter(newText);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean b(String query) {
                // Returning false leaves submit handling to the SearchView itself.
                return false;
            }

        };

        searchView.setOnQueryTextListener(queryTextListener);
    }
}
