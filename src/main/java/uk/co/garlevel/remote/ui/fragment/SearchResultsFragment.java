/*
 * Shows the videos from VideoQueue.getHistory() as a multiple-choice list. Each tap toggles a
 * video in selectedItems. The play and queue menu actions pass the selection to the player (true
 * to play, false to queue), and every menu choice then pops this fragment off the back stack. The
 * parent SearchFragment comes either from the constructor or, after recreation, from
 * getParentFragment; it supplies COLLECTION_TITLE and loads more videos.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import app.youtube.task.VideoQueue;
import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.ItemListFragment;
import uk.co.garlevel.remote.ui.SearchFragment;
import uk.co.garlevel.remote.ui.adapter.VideoAdapter;

public final class SearchResultsFragment extends ListFragment {

  /**
   * Kept in tap order; a video appears at most once, because a second tap removes it.
   */
  private List<Video> selectedItems = new ArrayList<>();
  private SearchFragment searchFragment;
  private VideoAdapter adapter;

  public SearchResultsFragment(SearchFragment searchFragment){
    this.searchFragment = searchFragment;
  }

  /**
   * Used by the fragment manager when it recreates the screen; the parent is then the host
   * fragment.
   */
  public SearchResultsFragment() {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // With nothing selected, the menu action adds nothing, but the fragment still closes.
    if (selectedItems.size() > 0) {
      ItemListFragment player = PlayerFragment.getPlayer();
      int itemId = item.getItemId();
      if (itemId == R.id.action_add_play) {
        player.addVideos(true, selectedItems);
      } else if (itemId == R.id.action_add_queue) {
        player.addVideos(false, selectedItems);
      }
    }
    if (getActivity() != null) {
      getActivity().getSupportFragmentManager().popBackStack();
    }
    // Returning true marks every item as handled here, so the activity does not act on it as well.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The constructor's reference takes priority; the parent fragment is used only when the
    // no-argument constructor created this instance.
    if (searchFragment == null) searchFragment = (SearchFragment) getParentFragment();
    adapter = new VideoAdapter(getActivity(), VideoQueue.getHistory());
    setHasOptionsMenu(true);
  }

  public void refreshList() {
    // Only notifies the adapter; the list it was built over must already have been changed by the
    // caller.
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_search, menu);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    AppData.logError("search item clicked...");
    Video item = adapter.getItem(position);
    // contains and remove use Video.equals, so two equal videos count as one selection.
    if (selectedItems.contains(item)) {
      selectedItems.remove(item);
    } else {
      selectedItems.add(item);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    setListAdapter(adapter);
    // searchFragment is dereferenced here, so it must come from the constructor or be the parent
    // fragment.
    String collectionTitle =
        searchFragment.getArguments() == null ? null : searchFragment.getArguments().getString("COLLECTION_TITLE");
    // The load-more footer is added only when the parent was given no collection title. Each press asks
    // searchFragment for more videos.
    if (collectionTitle == null) {
      Button loadButton = new Button(getActivity());
      loadButton.setText("Load more...");
      // The footer follows the video rows, so row positions are unchanged; its clicks go to its
      // own listener.
      getListView().addFooterView(loadButton);
      loadButton.setOnClickListener(
          new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
              searchFragment.loadVideos();
            }
          });
    }
  }

}
