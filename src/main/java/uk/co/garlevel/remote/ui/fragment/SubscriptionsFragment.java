/*
 * Edits which channels belong to one collection in a multi-choice list, with a checked row for
 * each subscription already in it. newInstance packs the collection id and title into the
 * arguments. onActivityCreated reads them, sets the title, attaches a ChannelAdapter over the
 * static subscriptions list and loads it. Each row tap adds or removes that channel in AppData and
 * flips its selected flag; the home or action_add_search item goes back.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.adapter.ChannelAdapter;

public final class SubscriptionsFragment extends ListFragment {

    private int collectionId = -1; // Id of the collection being edited, -1 until read from the arguments

    /**
     * Static and shared by every instance. reloadSubscriptions clears it before each fill, and the
     * adapter wraps this same list object.
     */
    private static List<Subscription> subscriptions = new ArrayList<>();

    private ChannelAdapter adapter; // The main adapter that backs the list view

    /**
     * While collectionId is still -1 the list is only emptied. Otherwise each subscription's index
     * is used as its row position. For example, with three subscriptions where only the second is
     * selected, position 1 is checked.
     */
    private void reloadSubscriptions() {
        subscriptions.clear();

        if (collectionId != -1) {
            List<Subscription> items = AppData.getAllSubscriptionsForCollection(collectionId);
            subscriptions.addAll(items);

            // check the channels already in the collection
            ListView lv = getListView();
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                if (subscription.isSelected()) {
                    lv.setItemChecked(i, true);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String title = getArguments().getString("COLLECTION_TITLE");
        androidx.appcompat.app.ActionBar actionBar = null;
        if (getActivity() != null) {
            actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        }
        if ((title != null) && (actionBar != null)) {
            actionBar.setTitle(title + " " + getString(R.string.Subscriptions));
        }

        // Hook up channel list to the adapter.
        ListView lv = getListView();
        lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        Bundle args = getArguments();
        // Bundle.getInt returns 0 when the key is absent, so from here collectionId is no longer
        // -1.
        collectionId = args.getInt("COLLECTION_ID");
        adapter = new ChannelAdapter(getActivity(), subscriptions);
        adapter.setListView(getListView());
        setListAdapter(adapter);

        // Must run after the adapter is attached, since it notifies the adapter and checks rows on
        // getListView().
        reloadSubscriptions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * The id and title reach the fragment only through these argument keys, which
     * onActivityCreated reads back.
     */
    public static SubscriptionsFragment newInstance(int collectionId, String title) {
        SubscriptionsFragment fragment = new SubscriptionsFragment();
        Bundle args = new Bundle();
        args.putInt("COLLECTION_ID", collectionId);
        args.putString("COLLECTION_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_subs_edit_collections, menu);

        MenuItem filterItem = menu.findItem(R.id.search_filter);
        SearchView searchView = (SearchView)filterItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Returns true even while the adapter is null, so each text change counts as
                // handled.
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The item's selected flag decides the direction. A selected channel is removed from the
        // collection and an unselected one is added, then the flag is flipped to match.
        Subscription subscription = adapter.getItem(position);
        if (subscription.isSelected()) {
            AppData.removeFromCollection(collectionId, subscription.getChannelId());
            subscription.setSelected(false);
        } else {
            AppData.addToCollection(collectionId, subscription.getChannelId());
            subscription.setSelected(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both home and action_add_search end editing by popping the back stack. The cast assumes
        // the host is a MenuActivity.
        if ((itemId == android.R.id.home) || (itemId == R.id.action_add_search)) {
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
