/*
 * Shows the VideoQueue queue as a list. Tapping a row starts playback from that position, and each
 * row's options move, remove, play next, search the channel, or open the video or channel in
 * YouTube. The fragment listens to VideoQueue between onStart and onStop. Each onItemsLoaded call
 * notifies the adapter, clears the choice and scrolls to the top; the list passed to it is not
 * read.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.youtube.task.VideoQueue;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.ItemListFragment;
import uk.co.garlevel.remote.ui.ItemsCallback;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.adapter.SelectionListener;
import uk.co.garlevel.remote.ui.adapter.VideoAdapter;

public final class QueueFragment extends ListFragment implements ItemsCallback {

  private VideoAdapter adapter;

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The adapter is built over VideoQueue.getQueue() with no header rows, so the list position is
    // passed as the queue index, with 0 as the second argument.
    PlayerFragment.getPlayer().playFrom(position, 0);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    // From finger down to finger up, parents may not intercept, so a parent cannot take the
    // gesture over as its own scroll while the list is being dragged.
    getListView().setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
              case MotionEvent.ACTION_DOWN:
                // Disallow the parent to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
              case MotionEvent.ACTION_UP:
                // Allow the parent to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
            // Handle ListView touch events.
            v.onTouchEvent(event);
            // The event is first forwarded to the list's own handler, so scrolling and item clicks
            // still work even though this listener consumes it.
            return true;
          }
        });

    setListAdapter(adapter);
    // The empty view is optional and is set only when the activity's layout contains one.
    View emptyView = null;
    if (getActivity() != null) {
      emptyView = getActivity().findViewById(R.id.empty_list_item);
    }
    if (emptyView != null) {
      getListView().setEmptyView(emptyView);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These labels are also the keys in the switch below, so a renamed option must be changed in
    // both places.
    final List<String> options = new ArrayList<>();
    options.add("Move Up");
    options.add("Move Down");
    options.add("Play Next");
    options.add("Remove");
    options.add("Search Channel");
    options.add("Open Channel in YouTube");
    options.add("Open Video in YouTube");
    adapter = new VideoAdapter(
              getActivity(), VideoQueue.getQueue(), options, new SelectionListener<Video>() {
            @Override
            public void select(String selection, Video video) {

              androidx.fragment.app.FragmentActivity activity = getActivity();
              ItemListFragment player = PlayerFragment.getPlayer();
              switch (selection) {
                case "Remove":
                  player.removeItem(video);
                  break;
                case "Move Up":
                  player.moveUp(video);
                  break;
                case "Move Down":
                  player.moveDown(video);
                  break;
                case "Play Next":
                  player.playNext(video);
                  break;
                case "Open Channel in YouTube":
                  ItemListFragment.openChannel(activity, video);
                  break;
                case "Open Video in YouTube":
                  ItemListFragment.openVideo(activity, video);
                  break;
                case "Search Channel":
                  // When the host is a MenuActivity, the bottom sheet is collapsed first; the
                  // channel search runs either way.
                  if (activity instanceof MenuActivity) {
                    ((MenuActivity) activity).setBottomSheetExpanded(false);
                  }

                  ItemListFragment.searchChannel(activity, video);
                  break;
              }
            }
          }

      );
  }

  @Override
  public void onStart() {
    super.onStart();
    VideoQueue.addListener(this);
    // Called once with an empty list to refresh straight away, since the rows come from the
    // adapter and not from the argument.
    onItemsLoaded(Collections.emptyList());
  }

  @Override
  public void onStop() {
    super.onStop();
    // Pairs with the registration in onStart, so a stopped fragment receives no queue callbacks.
    VideoQueue.removeListener(this);
  }

  @Override
  public void onItemsLoaded(List<Video> items) {
    adapter.notifyDataSetChanged();
    // Clears any single-choice highlight, because positions may now refer to different videos.
    getListView().clearChoices();
    getListView().setSelection(0);
  }

}
