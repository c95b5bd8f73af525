/*
 * Lists the collections that AppData holds for one channel and lets the user tick or untick them;
 * each tap adds the channel to that collection or removes it at once. newInstance puts the channel
 * id and title in the arguments. onActivityCreated reads them, wraps the static collectionList in
 * a CollectionAdapter and calls reloadCollections, which refills the list and applies the current
 * search text again. The adapter's filter builds the visible subset and sets each visible row's
 * check from the collection's selected flag, so taps are resolved against filtered positions. The
 * add dialog creates a collection, can add the channel to it, and then reloads.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import app.log.AppData;
import app.kodi.KodiConnection;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.MyCollection;

public final class ChannelCollectionsFragment extends ListFragment {

  /**
   * Static, so every instance of this fragment shares one list. The adapter keeps this same object
   * as its unfiltered source, so the list is cleared and refilled in place rather than replaced.
   */
  private static List<MyCollection> collectionList = new ArrayList<>();

  /**
   * Overwritten from the CHANNEL_ID argument in onActivityCreated; while it is empty,
   * reloadCollections loads nothing.
   */
  private String channelId = "";
  /**
   * Assigned in onActivityCreated and null before then, which is why the search listener checks
   * it.
   */
  private CollectionAdapter adapter;
  /** The filter's text, applied again after each reload. */
  private String filterQuery = "";

  /**
   * Nothing is shown when getActivity() is null.
   */
  private void showAddCollectionDialog() {
    if (getActivity() == null) return;

    LayoutInflater inflater = getActivity().getLayoutInflater();
    // The checkbox is relabelled so that ticking it means adding this channel to the new
    // collection.
    final View dialogView = inflater.inflate(R.layout.dialog_collection, null);
    final CheckBox subsCheckBox = dialogView.findViewById(R.id.editCollectionSubs);
    subsCheckBox.setText(R.string.Add_Channel);
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
    builder.setView(dialogView);
    builder.setTitle(getString(R.string.Create_Collection));
    builder.setPositiveButton(
        getString(R.string.Save),
        (dialog, which) -> {
          final String collectionName =
              ((EditText) dialogView.findViewById(R.id.collectionName)).getText().toString();
          // An empty name only shows a toast. The dialog still closes, because an AlertDialog
          // positive button dismisses it.
          if (TextUtils.isEmpty(collectionName)) {
            KodiConnection.showToast(getString(R.string.Provide_Collection_Name));
          } else {
            // The first returned id is taken as the new collection's id and narrowed to int. If
            // the box is unticked or no id comes back, the collection exists but the channel is
            // not added to it.
            long[] collectionIds = AppData.addCollection(collectionName);
            if (subsCheckBox.isChecked() && collectionIds != null && collectionIds.length > 0) {
              AppData.addToCollection((int) collectionIds[0], channelId);
            }
            // Reloading makes the new collection appear, ticked if the channel was just added.
            reloadCollections();
          }
        });
    builder.setNegativeButton(getString(R.string.Cancel), null);
    builder.create().show();
  }

  private void reloadCollections() {
    // Cleared in place because the adapter's allItems refers to this same list object.
    collectionList.clear();
    if (!channelId.isEmpty()) {
      collectionList.addAll(AppData.getCollectionsForChannel(channelId));
      // Checked state is set by position in the unfiltered order; the filter below sets the
      // visible rows' checks again.
      for (int position = 0; position < collectionList.size(); position++) {
        if (collectionList.get(position).isSelected()) {
          getListView().setItemChecked(position, true);
        }
      }
    }
    // Notifies the adapter first so the list sees the refilled data, then applies filterQuery
    // again. Filtering is asynchronous, and its publishResults later replaces filteredItems and
    // resets the checks.
    adapter.notifyDataSetChanged();
    adapter.getFilter().filter(filterQuery);
  }

  /**
   * The channel id and title are stored in the Bundle under CHANNEL_ID and CHANNEL_TITLE, the keys
   * that onActivityCreated reads back. Arguments survive fragment recreation, while fields do not.
   */
  public static ChannelCollectionsFragment newInstance(String channelId, String channelTitle) {
    ChannelCollectionsFragment fragment = new ChannelCollectionsFragment();
    Bundle args = new Bundle();
    args.putString("CHANNEL_ID", channelId);
    args.putString("CHANNEL_TITLE", channelTitle);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    androidx.appcompat.app.ActionBar actionBar = null;
    if (getActivity() != null) {
      actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    // getArguments() is used without a null check, so the fragment must have been created through
    // newInstance.
    String channelTitle = getArguments().getString("CHANNEL_TITLE");
    if (channelTitle != null && actionBar != null) {
      actionBar.setTitle(channelTitle + " " + getString(R.string.Collections));
    }

    // Multiple choice lets each row keep its own check, which shows whether the channel belongs to
    // that collection.
    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    channelId = getArguments().getString("CHANNEL_ID");
    // The adapter wraps collectionList itself, so the in-place refill in reloadCollections is what
    // it displays.
    adapter = new CollectionAdapter(getActivity(), collectionList);
    setListAdapter(adapter);
    // A new view has an empty filter box.
    filterQuery = "";
    reloadCollections();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_collection_edit_subs, menu);
    MenuItem searchItem = menu.findItem(R.id.search_filter);
    SearchView searchView = (SearchView) searchItem.getActionView();
    searchView.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextChange(String query) {
            // Stored so that a later reloadCollections applies the same text again.
            filterQuery = query;
            if (adapter != null) {
              adapter.getFilter().filter(query);
            }
            return true;
          }

          @Override
          public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already runs on every text change.
            return false;
          }
        });
  }

  @Override
  public void onListItemClick(ListView l, View view, int position, long id) {
    // The position indexes the filtered list, so getItem maps the tapped row to its collection
    // even when a search hides other rows.
    MyCollection collection = adapter.getItem(position);
    // The selected flag decides the direction: a channel already in the collection is removed,
    // otherwise it is added. The flag is then flipped so later filtering restores the right check
    // without a reload.
    if (collection.isSelected()) {
      AppData.removeFromCollection(collection.getId(), channelId);
      collection.setSelected(false);
    } else {
      AppData.addToCollection(collection.getId(), channelId);
      collection.setSelected(true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up and the add-search item both pop this fragment off the back stack, and the add-collection
    // item opens the dialog. Every branch returns the superclass result.
    int itemId = item.getItemId();
    // Respond to the action bar's Up/Home button
    if (itemId == android.R.id.home) {
      if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
      return super.onOptionsItemSelected(item);
    } else if (itemId == R.id.action_add_collection) showAddCollectionDialog();
    else if (itemId == R.id.action_add_search) {
      if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
      return super.onOptionsItemSelected(item);
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * allItems is the full source list and filteredItems is what is shown. Both start as the same
   * object, and filtering only swaps filteredItems.
   */
  private final class CollectionAdapter extends BaseAdapter implements Filterable {

    private List<MyCollection> filteredItems;

    private final List<MyCollection> allItems;
    private final LayoutInflater inflater;

    CollectionAdapter(Context context, List<MyCollection> objects) {
      this.filteredItems = objects;
      this.allItems = objects;
      this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
      // A new Filter is created on each call. Filtering is stateless, so the same query always
      // gives the same rows.
      return new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
          final FilterResults results = new FilterResults();
          // An empty query shows allItems itself, so the shown list and the source become one
          // object again.
          if (charSequence.toString().isEmpty()) {
            results.count = allItems.size();
            results.values = allItems;
          } else {
            // Matches the title as a case-insensitive substring, and only the query is trimmed.
            // For example, " Mu " becomes "mu", which keeps "Music" and "Emus" but drops "News".
            String query = charSequence.toString().toLowerCase().trim();
            final List<MyCollection> filteredList = new ArrayList<>();
            for (MyCollection collection : allItems) {
              if (collection.getTitle().toLowerCase().contains(query))
                filteredList.add(collection);
            }
            results.count = filteredList.size();
            results.values = filteredList;
          }
          return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
          // Both branches above store a List of MyCollection, so the cast holds. Checks are set by
          // filtered position: row n takes its tick from the nth filtered collection, overwriting
          // the checks that reloadCollections set in unfiltered order.
          filteredItems = (List<MyCollection>) results.values;
          for (int position = 0; position < filteredItems.size(); position++) {
            getListView().setItemChecked(position, filteredItems.get(position).isSelected());
          }
          notifyDataSetChanged();
        }
      };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled: a non-null convertView is reused and only its title is rewritten. The
      // check is not set here; it comes from the setItemChecked calls in the filter and in
      // reloadCollections.
      MyCollection collection = filteredItems.get(position);
      View view = convertView;
      if (view == null) {
        view = inflater.inflate(R.layout.sub_collection_list_item, parent, false);
      }
      ((TextView) view.findViewById(R.id.collection_title)).setText(collection.getTitle());
      return view;
    }

    @Override
    public MyCollection getItem(int position) {
      return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, so ids change whenever filtering changes the visible rows.
      return position;
    }
  }
}
