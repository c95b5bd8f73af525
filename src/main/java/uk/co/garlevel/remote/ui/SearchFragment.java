/*
 * Shows one list of videos, taken from exactly one source: a search query, a playlist, a single
 * channel, or every subscription in a collection. Builder packs the choice into fragment
 * arguments. onCreateView copies them into static fields, sets the action bar title, clears the
 * shared VideoQueue history and calls loadVideos. loadVideos dispatches to one loader. Each loader
 * runs a RemoteFetchTask, turns the returned ids into Video objects through VideoCache where
 * needed, and appends them to the history. It then hides the progress dialog and asks the child
 * SearchResultsFragment to refresh. Later pages come from calling loadVideos again.
 */
package uk.co.garlevel.remote.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.youtube.task.QueueCallback;
import app.youtube.task.RemoteFetchTask;
import app.youtube.task.ResultCallback;
import app.youtube.task.VideoQueue;
import app.log.AppData;
import app.log.VideoCache;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.fragment.SearchResultsFragment;

/**
 * Fragment to show results from a search query, or display videos for either sub feeds,
 * playlists or individual channels.
 */
public class SearchFragment extends Fragment {

    /**
     * These source selectors are static, so every SearchFragment instance shares them.
     * onCreateView overwrites them whenever arguments exist, and loadVideos reads them on each
     * page load.
     */
    private static String channelId;
    private static String playlistId;
    private static String searchQuery;
    /**
     * loadVideos treats any value other than -1 as a collection id. onCreateView assigns the
     * result of Bundle.getInt, which is 0 when COLLECTION_ID was never set.
     */
    private static int collectionId = -1;
    /**
     * This single static dialog is created in onCreateView, shown by loadVideos, hidden by the
     * loaders' result callbacks and dismissed in onPause, so onCreateView must run before any of
     * those.
     */
    private static ProgressDialog progressDialog;

    /**
     * The child list that every loader callback refreshes after appending to VideoQueue's history.
     */
    private SearchResultsFragment resultsFragment;

    /**
     * Each setter stores one key in a single Bundle, and onCreateView reads those keys back. The
     * fragment is created together with the Builder, so repeated build() calls return the same
     * instance.
     */
    public static class Builder {
        private SearchFragment fragment = new SearchFragment();
        private Bundle args = new Bundle();

        public Builder setChannelId(String channelId) {
            args.putString("CHANNEL_ID", channelId);
            return this;
        }

        public Builder setChannelTitle(String channelTitle) {
            args.putString("CHANNEL_TITLE", channelTitle);
            return this;
        }

        public Builder setCollectionTitle(String collectionTitle) {
            args.putString("COLLECTION_TITLE", collectionTitle);
            return this;
        }

        public Builder setPlaylistId(String playlistId) {
            args.putString("PLAYLIST_ID", playlistId);
            return this;
        }

        public Builder setPlaylistTitle(String playlistTitle) {
            args.putString("PLAYLIST_TITLE", playlistTitle);
            return this;
        }

        public Builder setSearchQuery(String searchQuery) {
            args.putString("SEARCH_QUERY", searchQuery);
            return this;
        }

        public Builder setCollectionId(int collectionId) {
            args.putInt("COLLECTION_ID", collectionId);
            return this;
        }

        public SearchFragment build() {
            // Arguments are attached only if at least one setter ran. With none, getArguments() is
            // null in onCreateView, so no title is set and no load starts.
            if (args.size() > 0) {
                fragment.setArguments(args);
            }
            return fragment;
        }
    }

    /**
     * Instances come from Builder; the fragment manager recreates them with this constructor.
     */
    public SearchFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The static dialog only exists once onCreateView has run on some instance.
        progressDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.search_fragment, container, false);

        // The results list is hosted as a child fragment in search_list_fragment, replacing
        // whatever that container held. The loader callbacks call refreshList on this instance.
        resultsFragment = new SearchResultsFragment(this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.search_list_fragment, resultsFragment);
        transaction.commit();

        // The dialog is built before the arguments are read so that the collection branch can
        // switch it to horizontal style. The "%d/%d Channels" format is visible only in that
        // style.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading videos...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgressNumberFormat("%d/%d Channels");
        progressDialog.setCanceledOnTouchOutside(false);

        Bundle arguments = getArguments();

        // Without arguments, none of the static selectors are reassigned and nothing is loaded.
        if (arguments != null) {
            searchQuery = arguments.getString("SEARCH_QUERY");
            String channelTitle = arguments.getString("CHANNEL_TITLE");
            channelId = arguments.getString("CHANNEL_ID");
            String playlistTitle = arguments.getString("PLAYLIST_TITLE");
            playlistId = arguments.getString("PLAYLIST_ID");
            String collectionTitle = arguments.getString("COLLECTION_TITLE");
            collectionId = arguments.getInt("COLLECTION_ID");

            // Clear from any previous searches.
            VideoQueue.nextPageToken = "";

            androidx.appcompat.app.ActionBar actionBar = null;
            if (getActivity() != null) {
                actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            }

            // Titles are chosen in this priority order: query, channel, playlist, collection. For
            // example, query "cats" with a channel title as well gives the title "cats results".
            if (actionBar != null) {
                if (searchQuery != null) {
                    actionBar.setTitle(searchQuery + " results");
                } else if (channelTitle != null) {
                    actionBar.setTitle(channelTitle);
                } else if (playlistTitle != null) {
                    actionBar.setTitle(playlistTitle);
                } else if (collectionTitle != null) {
                    // Collection title
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The horizontal style set just above lets loadCollectionVideos show progress
                    // such as 2/5, counting finished subscriptions.
                    actionBar.setTitle(collectionTitle);
                }
            }

            // The history is emptied before the first load because every loader appends to this
            // shared list, and collection loads re-sort all of it.
            VideoQueue.getHistory().clear();
            loadVideos();
        }

        return view;
    }

    /**
     * Picks a single source, checked in order: search, playlist, channel, collection. Empty
     * strings count as absent. VideoQueue.nextPageToken is passed as the page token and starts as
     * "" after view creation.
     */
    public void loadVideos() {
        // The dialog is shown for every page request; each loader's result callback hides it
        // again.
        progressDialog.show();

        // Only the first non-empty source runs, checked as search, playlist, channel, collection.
        // For example, a query and a channel id both set load search results only.
        if (!TextUtils.isEmpty(searchQuery)) {
            loadSearchResults(VideoQueue.nextPageToken);
        } else if (!TextUtils.isEmpty(playlistId)) {
            loadPlaylistVideos(VideoQueue.nextPageToken);
        } else if (!TextUtils.isEmpty(channelId)) {
            // For a channel, later pages pass the published date of the last video already in the
            // history. The first page, with an empty history, passes null.
            if (VideoQueue.getHistory().size() > 0) {
                loadChannelVideos(VideoQueue.getHistory().get(VideoQueue.getHistory().size()-1).getPublishedAt());
            } else {
                loadChannelVideos(null);
            }
        } else if (collectionId != -1) {
            loadCollectionVideos(collectionId);
        }
    }

    /**
     * Starts one fetch per subscription in the collection, all in parallel. As each batch arrives
     * it merges into the history and re-sorts it, so the combined list is always newest first.
     */
    private void loadCollectionVideos(int collectionId) {

        List<Subscription> subscriptions = AppData.loadSubscriptions(getActivity(), collectionId);
        // Each subscription contributes at most this many video ids per fetch.
        Long maxResults = 10L;

        // The dialog maximum is the subscription count. For example, with 4 subscriptions the
        // dialog hides after the fourth batch reaches 4/4. With no subscriptions, no task starts
        // and nothing here hides the dialog.
        progressDialog.setMax(subscriptions.size());
        // One callback object is shared by every task below. Each id list it receives is resolved
        // into Video objects through VideoCache.fetchVideos.
        ResultCallback<List<String>> loadCallback = new ResultCallback<List<String>>() {
            @Override
            public void onResult(List<String> videoIds) {
                VideoCache.fetchVideos(videoIds, new ResultCallback<List<Video>>() {
                    @Override
                    public void onResult(List<Video> videos) {
                        VideoQueue.getHistory().addAll(videos);
                        // The whole history is re-sorted after every batch because the parallel
                        // tasks can finish in any order.
                        Collections.sort(VideoQueue.getHistory(), new Comparator<Video>() {
                            @Override
                            public int compare(Video vid1, Video vid2) {
                                long date1 = vid1.getPublishedAt().getValue();
                                long date2 = vid2.getPublishedAt().getValue();
                                // The order is descending by publish time. A newer vid1 returns
                                // -1, so it sorts before vid2; equal times keep their relative
                                // order, since Collections.sort is stable.
                                if (date1 > date2) {
                                    return -1;
                                } else if (date1 == date2) {
                                    return 0;
                                }
                                return 1;
                            }
                        });
                        resultsFragment.refreshList();

                        // Progress counts completed subscriptions, not videos, so it cannot exceed
                        // the number of subscriptions unless a callback fires more than once.
                        progressDialog.incrementProgressBy(1);
                        if (progressDialog.getProgress() >= progressDialog.getMax()) {
                            progressDialog.hide();
                        }
                    }

                    @Override
                    public void onError(UserRecoverableAuthIOException apiError) {

                    }
                });
            }

            @Override
            public void onError(UserRecoverableAuthIOException apiError) {

            }
        };

        for (int i = 0; i < subscriptions.size(); i++) {
            QueueCallback loader = null;
            Subscription channel = subscriptions.get(i);

            // A channel with a known uploads playlist is read through that playlist. Otherwise it
            // is searched by channel id, with the same maxResults limit.
            if (channel.getUploadsId() != null) {
                loader = new RemoteFetchTask.PlaylistVideosLoader(
                        channel.getUploadsId(), maxResults, null, loadCallback);
            } else {
                loader = new RemoteFetchTask.SearchLoader(channel.getChannelId(), null, loadCallback);
                ((RemoteFetchTask.SearchLoader) loader).setMaxResults(maxResults);
            }

            // THREAD_POOL_EXECUTOR lets all subscriptions fetch concurrently, rather than one
            // after another on AsyncTask's default serial executor.
            new RemoteFetchTask(loader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Searches the single channel, passing earliestDate (null for the first page). The resolved
     * videos are appended in the order they arrive, with no re-sort.
     */
    private void loadChannelVideos(DateTime earliestDate) {

        new RemoteFetchTask(new RemoteFetchTask.SearchLoader(channelId,
                earliestDate,new ResultCallback<List<String>>() {
            @Override
            public void onResult(List<String> videoIds) {
                VideoCache.fetchVideos(videoIds, new ResultCallback<List<Video>>() {
                    @Override
                    public void onResult(List<Video> videos) {
                        VideoQueue.getHistory().addAll(videos);
                        progressDialog.hide();
                        resultsFragment.refreshList();
                    }

                    @Override
                    public void onError(UserRecoverableAuthIOException apiError) {

                    }
                });
            }

            @Override
            public void onError(UserRecoverableAuthIOException apiError) {

            }
        })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches one page of search results for the static searchQuery. pageToken comes from
     * VideoQueue.nextPageToken, which is "" on the first load.
     */
    private void loadSearchResults(String pageToken) {
        new RemoteFetchTask(new RemoteFetchTask.TopVideoLoader(
                searchQuery, pageToken, new ResultCallback<List<String>>() {
            @Override
            public void onResult(List<String> videoIds) {
                VideoCache.fetchVideos(videoIds, new ResultCallback<List<Video>>() {
                    @Override
                    public void onResult(List<Video> videos) {
                        VideoQueue.getHistory().addAll(videos);
                        progressDialog.hide();
                        resultsFragment.refreshList();
                    }

                    @Override
                    public void onError(UserRecoverableAuthIOException apiError) {

                    }
                });
            }

            @Override
            public void onError(UserRecoverableAuthIOException apiError) {

            }
        })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadPlaylistVideos(String pageToken) {
        // The special id "like" uses LikedVideosLoader, which returns Video objects directly and
        // so skips the VideoCache step. Both branches authenticate with
        // AppData.getCredentialOrFallback.
        if (playlistId.equals("like")) {
            new RemoteFetchTask(AppData.getCredentialOrFallback(getActivity()),
                    new RemoteFetchTask.LikedVideosLoader(pageToken,
                            new ResultCallback<List<Video>>() {
                                @Override
                                public void onResult(List<Video> videos) {
                                    VideoQueue.getHistory().addAll(videos);
                                    progressDialog.hide();
                                    resultsFragment.refreshList();
                                }

                                @Override
                                public void onError(UserRecoverableAuthIOException apiError) {}
                            })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Other playlists return ids, which are resolved through VideoCache. 7L fills the same
            // argument that loadCollectionVideos fills with maxResults.
            new RemoteFetchTask(AppData.getCredentialOrFallback(getActivity()),
                    new RemoteFetchTask.PlaylistVideosLoader(
                            playlistId,
                            7L,
                            pageToken,
                            new ResultCallback<List<String>>() {
                                @Override
                                public void onResult(List<String> videoIds) {
                                    VideoCache.fetchVideos(videoIds, new ResultCallback<List<Video>>() {
                                        @Override
                                        public void onResult(List<Video> videos) {
                                            VideoQueue.getHistory().addAll(videos);
                                            progressDialog.hide();
                                            resultsFragment.refreshList();
                                        }

                                        @Override
                                        public void onError(UserRecoverableAuthIOException apiError) {

                                        }
                                    });
                                }

                                @Override
                                public void onError(UserRecoverableAuthIOException apiError) {
                                }
                            })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
