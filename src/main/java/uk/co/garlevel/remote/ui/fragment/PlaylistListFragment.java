package uk.co.garlevel.remote.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Playlist;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.SearchFragment;
import uk.co.garlevel.remote.ui.adapter.PlaylistAdapter;

/**
 * Lists the cached playlists and opens the selected one.
 */
public final class PlaylistListFragment extends ListFragment {
    /**
     * The list is static, so all instances share it. The adapter keeps this reference, so it is
     * refilled in place and never replaced.
     */
    private static List<Playlist> playlists = new ArrayList<>();
    private PlaylistAdapter adapter;


    /**
     * Called when an item in the ListView is clicked. Opens the
     * selected playlist.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Playlist item = adapter.getItem(position);
        if(getActivity() instanceof MenuActivity){
            SearchFragment.Builder builder = new SearchFragment.Builder();
            builder.setPlaylistId(item.getId());
            builder.setPlaylistTitle(item.getTitle());

            SearchFragment searchFragment = builder.build();
            ((MenuActivity)getActivity()).showFragment(searchFragment);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // This uses the adapter created in onCreate.
        this.setListAdapter(adapter);
        if(getActivity() != null) {
            View emptyView = getActivity().findViewById(R.id.playlist_empty_list_item);
            getListView().setEmptyView(emptyView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlists.clear();
        // AppData.getPlaylists() must not be null here, because ArrayList.addAll(null) throws
        // NullPointerException.
        playlists.addAll(AppData.getPlaylists());
        adapter = new PlaylistAdapter(getActivity(), playlists);
    }

    /**
     * This must run after onCreate has created the adapter. Otherwise notifyDataSetChanged has no
     * adapter to call.
     */
    public void reloadPlaylists(){
        playlists.clear();
        playlists.addAll(AppData.getPlaylists());
        adapter.notifyDataSetChanged();
    }
}
