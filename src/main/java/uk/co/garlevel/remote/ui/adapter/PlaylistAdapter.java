/*
 * Lists playlists by title, with a case-insensitive title filter like ChannelAdapter's. Each row
 * has a fixed spinner whose "Queue Playlist" entry queues that whole playlist on the player. Liked
 * videos load directly as Video objects. Other playlists go through PlaylistPagingLoader, then
 * PlaylistLoadCallback, VideoCache and QueueResultCallback, which adds the videos to
 * PlayerFragment's player, dismisses the progress dialog and shows a toast.
 */
package uk.co.garlevel.remote.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.TextView;

import app.youtube.task.RemoteFetchTask;
import app.youtube.task.ResultCallback;
import app.kodi.KodiConnection;
import app.log.AppData;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.ArrayList;
import java.util.List;

import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Playlist;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.fragment.PlayerFragment;

public final class PlaylistAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private List<Playlist> playlists;
    private final LayoutInflater inflater;
    /**
     * The unfiltered list that every filter pass starts from; playlists is swapped to point at
     * each result.
     */
    private final List<Playlist> originalPlaylists;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Constructor:
//

    public PlaylistAdapter(Context context, List<Playlist> playlists) {
        this.context = context;
        this.playlists = playlists;
        this.inflater = LayoutInflater.from(context);
        this.originalPlaylists = playlists;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Override:
//

    /**
     * BaseAdapter Override.
     */
    @Override
    public int getCount() {
        return playlists.size();
    }

    /**
     * BaseAdapter Override.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults filterResults = new FilterResults();
                // An empty query restores the full list. A whitespace-only query reaches the else
                // branch, trims to "" and matches every title.
                if (charSequence.toString().isEmpty()) {
                    filterResults.count = originalPlaylists.size();
                    filterResults.values = originalPlaylists;
                } else {
                    String filterString = charSequence.toString().toLowerCase().trim();

                    List<Playlist> filteredList = new ArrayList<>();
                    for (Playlist playlist : originalPlaylists) {
                        if (playlist.getTitle().toLowerCase().contains(filterString)) {
                            filteredList.add(playlist);
                        }
                    }

                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The filtered list replaces the visible one, and the notify call redraws the
                // rows.
                playlists = (List<Playlist>) filterResults.values;
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * Override of BaseAdapter to return a View to be drawn in the ListView.
     * Recycles views during drawing.
     *
     * @return View
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Playlist playlist = playlists.get(position);
        View view;

        // Recycle an existing view if it exists
        if (convertView == null) {
            view = inflater.inflate(R.layout.playlist_list_item, parent, false);
        } else {
            view = convertView;
        }

        TextView titleView = view.findViewById(R.id.playlist_title);
        titleView.setText(playlist.getTitle());

        final Spinner spinnerButton = view.findViewById(R.id.vertSpinner);
        // Index 0 is the blank initial selection that DropDownAdapter hides, so "Queue Playlist"
        // is the only pickable entry.
        final String[] spinnerOptions = new String[] {"", "Queue Playlist"};
        spinnerButton.setAdapter(new DropDownAdapter(context, R.layout.spinner_item, spinnerOptions));
        spinnerButton.setFocusable(false);

        spinnerButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A fresh listener is attached on each bind, so the spinner's automatic initial
            // selection is skipped once per bind.
            private boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // First selection is on init, so stops it from triggering.
                if (first) {
                    first = false;
                } else {
                    String selected = ((TextView) view).getText().toString();
                    AppData.logError(selected);

                    // Only "Queue Playlist" triggers an action; any other text falls through.
                    switch (selected) {
                        case "Queue Playlist":
                            queuePlaylist(playlist.getId());
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        return view;
    }

    /**
     * Liked videos come back as Video objects. Other playlists are paged through
     * PlaylistLoadCallback. In both paths the dialog is only dismissed in onResult. These tasks use
     * execute(), not the thread pool.
     */
    private void queuePlaylist(String playlistId) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Queuing Videos From Playlist...");

        // The dialog is shown before the task starts and is dismissed only by the result
        // callbacks.
        dialog.show();

        // The special id "like" uses LikedVideosLoader with a null page token, and its result goes
        // straight to the player.
        if (playlistId.equals("like")) {
            new RemoteFetchTask(AppData.getCredentialOrFallback(context),
                    new RemoteFetchTask.LikedVideosLoader(null, new ResultCallback<List<Video>>() {
                        @Override
                        public void onResult(List<Video> videos) {
                            PlayerFragment.getPlayer().addVideos(false, videos);
                            dialog.dismiss();
                            KodiConnection.showToast("Queued playlist...");
                        }

                        @Override
                        public void onError(UserRecoverableAuthIOException apiError) {

                        }
                    })).execute();
        } else {
            // The dialog travels inside PlaylistLoadCallback so that QueueResultCallback can
            // dismiss it once the videos are queued.
            new RemoteFetchTask(AppData.getCredentialOrFallback(context),
                    new RemoteFetchTask.PlaylistPagingLoader(playlistId,
                            new PlaylistLoadCallback(this, dialog))).execute();
        }
    }

    /**
     * Override for BaseAdapter, returning the playlist at the passed position.
     */
    @Override
    public Playlist getItem(int position) {
        return playlists.get(position);
    }
}
