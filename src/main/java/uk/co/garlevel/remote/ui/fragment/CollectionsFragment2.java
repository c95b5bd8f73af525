/*
 * Shows the stored subscriptions as a single-choice list. Tapping a row opens a SearchFragment for
 * that channel's uploads playlist. Each row's options can open ChannelCollectionsFragment for the
 * channel, open it in the YouTube app, or queue its latest uploads. The list is filled from
 * AppData in onCreate and again on every onResume through refreshChannels, which
 * SubscriptionsFragment2 also calls after a remote refresh.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import app.youtube.task.RemoteFetchTask;
import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.SearchFragment;
import uk.co.garlevel.remote.ui.adapter.ChannelAdapter;
import uk.co.garlevel.remote.ui.adapter.SelectionListener;

public final class CollectionsFragment2 extends ListFragment {

  /**
   * Static and refilled in place, because the ChannelAdapter built in onCreate holds this list;
   * all instances share it.
   */
  private static List<Subscription> channels = new ArrayList<>();
  private ChannelAdapter adapter;

  /**
   * Loads the channel's latest video ids off the main thread. VideoFetchCallback then fetches
   * their details, and QueueCallback queues them and hides this dialog.
   */
  private void fetchVideos(String channelId) {
    final ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setMessage("Fetching Videos...");
    dialog.show();
    final RemoteFetchTask task = new RemoteFetchTask(new RemoteFetchTask.SearchLoader(channelId, null, new VideoFetchCallback(this, dialog)));
    // Runs on the shared thread pool rather than AsyncTask's default serial executor, so it does
    // not wait behind other tasks.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    getListView().setFastScrollEnabled(true);
    // The adapter was built in onCreate, which runs before this method, so it is set by this
    // point.
    setListAdapter(adapter);
    if (getActivity() != null) {
      // The empty view is looked up in the activity's layout, not in this fragment's view.
      View emptyView = getActivity().findViewById(R.id.sub_empty_list_item);
      getListView().setEmptyView(emptyView);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    channels.clear();
    channels.addAll(AppData.getSubscriptions(getActivity()));
    // These labels are also the keys matched in the switch below, so renaming one means changing
    // both places.
    final List<String> options = new ArrayList<>();
    options.add("Edit Collections");
    options.add("Open in YouTube");
    options.add("Queue Latest Uploads");
    adapter = new ChannelAdapter(getActivity(), channels, options, new SelectionListener<Subscription>() {
      @Override
      public void select(String selection, Subscription channel) {
        switch (selection) {
          case "Queue Latest Uploads":
            fetchVideos(channel.getChannelId());
            break;
          case "Edit Collections":
            if (getActivity() instanceof MenuActivity) {
              ChannelCollectionsFragment fragment = ChannelCollectionsFragment.newInstance(channel.getChannelId(),
                  channel.getTitle());
              ((MenuActivity) getActivity()).showFragment(fragment);
            }
            break;
          case "Open in YouTube":
            // Builds the channel intent with the YouTube Android Player API's helper.
            Intent intent = com.google.android.youtube.player.YouTubeIntents.createChannelIntent(getActivity(), channel.getChannelId());
            getActivity().startActivity(intent);
            break;
        }
      }
    });
  }

  /**
   * Reloads the list each time it is shown again, so collection counts edited elsewhere show.
   */
  @Override
  public void onResume() {
    super.onResume();
    refreshChannels();
  }

  public void refreshChannels() {
    channels.clear();
    channels.addAll(AppData.getSubscriptions(getActivity()));
    // The adapter sees the refill only through this notify, because the list object itself is
    // unchanged.
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onListItemClick(ListView l, View view, int position, long id) {
    // The row's channel id, title and uploads id are passed to SearchFragment.Builder, and the
    // search screen is shown only when the host is a MenuActivity.
    String channelId = adapter.getItem(position).getChannelId();
    String channelTitle = adapter.getItem(position).getTitle();
    String playlistId = adapter.getItem(position).getUploadsId();

    if (getActivity() instanceof MenuActivity) {
      SearchFragment.Builder builder = new SearchFragment.Builder();
      builder.setChannelId(channelId);
      builder.setChannelTitle(channelTitle);
      builder.setPlaylistId(playlistId);
      SearchFragment searchFragment = builder.build();
      ((MenuActivity) getActivity()).showFragment(searchFragment);
    }
  }
}
