/*
 * Shows the saved collections as a filterable list and lets the user create, rename, delete and
 * open them. Data flows from AppData into the static collections list, which the inner
 * CollectionAdapter wraps directly as its full list. reloadCollections refills that list after
 * each change and applies the current SearchView text again. Tapping a row opens a SearchFragment
 * when the collection has subscriptions, or the SubscriptionsFragment editor when it has none;
 * each row's spinner offers edit, rename and delete. onCreate must run before any reload, since it
 * builds the adapter.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.kodi.KodiConnection;
import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.MyCollection;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.SearchFragment;
import uk.co.garlevel.remote.ui.adapter.DropDownAdapter;

/**
 * Every screen change goes through MenuActivity.showFragment, so a click that would open another
 * fragment does nothing when the host is not a MenuActivity.
 */
public final class CollectionsFragment extends ListFragment {

    /**
     * Static, so all instances share one list. Both loaders clear it before refilling, so it holds
     * only the latest AppData.getAllCollections() result.
     */
    private static List<MyCollection> collections = new ArrayList<>();

    /**
     * Created in onCreate and used by reloadCollections, so a reload before onCreate has run would
     * hit a null adapter.
     */
    private CollectionAdapter adapter; // The main adapter that backs the list view

    /** The filter's text, applied again after each reload. */
    private String filterQuery = "";

    /**
     * Asks for a name in a dialog built from dialog_collection. An empty name only shows a toast.
     * Otherwise addCollection stores it. If the subscriptions checkbox is ticked and a non-empty
     * id array comes back, the subscriptions editor opens for the first id; in every other case
     * the list is reloaded so the new entry appears.
     */
    private void showCreateDialog() {
        if (getActivity() == null) {
            return;
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView;
        dialogView = inflater.inflate(R.layout.dialog_collection, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(getString(R.string.Create_Collection));
        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                EditText nameInput = dialogView.findViewById(R.id.collectionName);
                String title = nameInput.getText().toString();
                if (TextUtils.isEmpty(title)) {
                    KodiConnection.showToast(getString(R.string.Provide_Collection_Name));
                } else {
                    long[] result = AppData.addCollection(title);
                    CheckBox checkBox = dialogView.findViewById(R.id.editCollectionSubs);
                    // The result array is checked for null and length before result[0] is read,
                    // and that long is cast to int for the editor's collection id argument.
                    if (checkBox.isChecked() && (result != null) && (result.length > 0)) {
                        SubscriptionsFragment frag = SubscriptionsFragment.newInstance((int)result[0], title);
                        if (getActivity() instanceof MenuActivity) {
                            ((MenuActivity)getActivity()).showFragment(frag);
                        }
                    } else {
                        reloadCollections();
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), null);

        builder.create().show();
    }

    /**
     * Rebuilds the list from AppData after any create, rename or delete. Filtering again with
     * filterQuery resets visibleCollections: an empty query points it back at the full list, and a
     * non-empty one builds the matching subset from the new entries.
     */
    private void reloadCollections() {
        collections.clear();

        collections.addAll(AppData.getAllCollections());
        // The adapter holds this same list object; a filter in use is applied to the refilled
        // entries.
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(filterQuery);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared first because the list is static and may still hold entries loaded by another
        // instance; without this they would show twice.
        collections.clear();

        collections.addAll(AppData.getAllCollections());
        // getActivity() becomes the adapter's Context. Row channel counts fall back to a fixed
        // English format when that context or its resources are null.
        adapter = new CollectionAdapter(getActivity(), collections);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads here as well as in onCreate, so the list reflects AppData each time onResume
        // runs.
        reloadCollections();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The adapter built in onCreate is attached only here, once the list view exists.
        setListAdapter(adapter);
        // A new view has an empty filter box.
        filterQuery = "";
        setHasOptionsMenu(true);

        androidx.appcompat.app.ActionBar actionBar = null;
        if (getActivity() != null) {
            actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        }
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.Collections));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The inflated menu supplies the search_filter item, whose SearchView drives filtering,
        // and the action_add item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_collections, menu);

        MenuItem filterItem = menu.findItem(R.id.search_filter);
        SearchView searchView = (SearchView)filterItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Stored even when the adapter is still null, so the next reload filters with the
                // latest text.
                filterQuery = query;
                if (adapter != null) {
                    // adapter is null until onCreate has run. Returning true marks each text change
                    // as handled.
                    adapter.getFilter().filter(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // has already happened as the text changed.
                return false;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Reads from the adapter, not the collections list, so the position maps to the filtered
        // row the user actually saw.
        MyCollection collection = adapter.getItem(position);
        int collectionId = collection.getId();
        // The loaded subscriptions are used only for their count. For example, a collection with
        // none goes to the editor instead of the search screen.
        if (AppData.loadSubscriptions(getActivity(), collectionId).size() > 0) {
            String title = collection.getTitle();
            if (getActivity() instanceof MenuActivity) {
                SearchFragment.Builder builder = new SearchFragment.Builder();
                builder.setCollectionId(collectionId);
                builder.setCollectionTitle(title);
                SearchFragment fragment = builder.build();
                ((MenuActivity) getActivity()).showFragment(fragment);
            }
        } else {
            // no subscriptions for this collection
            showSubscriptions(collectionId, collection.getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // action_add opens the create dialog and consumes the event; other items go to the default
        // handling.
        if (itemId == R.id.action_add) {
            showCreateDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the SubscriptionsFragment editor for one collection. Row clicks on an empty collection
     * use it, and so does the row spinner's edit entry.
     */
    private void showSubscriptions(int collectionId, String title) {
        SubscriptionsFragment fragment = SubscriptionsFragment.newInstance(collectionId,
                title);

        if (getActivity() instanceof MenuActivity) {
            ((MenuActivity)getActivity()).showFragment(fragment);
        }
    }

    /**
     * Keeps two lists. allCollections is the fragment's shared list object itself.
     * visibleCollections starts as that same object, and the filter swaps it for a matching
     * subset. Counts, items and rows all read visibleCollections.
     */
    private final class CollectionAdapter extends BaseAdapter implements Filterable {

        private final List<MyCollection> allCollections;
        private final LayoutInflater inflater;
        private List<MyCollection> visibleCollections;

        private Context context;

        CollectionAdapter(Context ctx, List<MyCollection> collections) {
            context = ctx;
            allCollections = collections;
            visibleCollections = collections;
            inflater = LayoutInflater.from(ctx);
        }
        @Override
        public int getCount() {
            return visibleCollections.size();
        }

        /**
         * Each call builds a new Filter. As with android.widget.Filter, performFiltering runs on a
         * worker thread and publishResults runs on the UI thread.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // An empty query returns the full list object itself, not a copy, so
                    // visibleCollections then shares later refills of it.
                    if (constraint.toString().isEmpty()) {
                        results.count = allCollections.size();
                        results.values = allCollections;
                    } else {
                        // Matching is a case-insensitive substring test on titles, with only the
                        // query trimmed. For example, " News " becomes "news", which keeps "World
                        // News" and drops "Sport".
                        String filter = constraint.toString().toLowerCase().trim();
                        List<MyCollection> filteredList = new ArrayList<>();
                        for (MyCollection item : allCollections) {
                            if (item.getTitle().toLowerCase().contains(filter)) {
                                filteredList.add(item);
                            }
                        }
                        results.count = filteredList.size();
                        results.values = filteredList;
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swapping the list and notifying redraws the rows; getCount and getItem then
                    // use the new subset.
                    visibleCollections = (List<MyCollection>) results.values;
                    notifyDataSetChanged();
                }
            };
            return filter;
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's position in the visible list, so the same collection can have a
            // different id under a different filter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // When convertView is reused, every field below is set again on each call, so nothing
            // from the previous row stays in the view.
            final MyCollection collection = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.collection_list_item, parent, false);
            }

            TextView title = convertView.findViewById(R.id.collection_title);
            title.setText(collection.getTitle());

            TextView channels = convertView.findViewById(R.id.collection_channels);
            if ((context != null) && (context.getResources() != null)) {
                int numChannels = collection.getNumChannels();
                // getQuantityString chooses the plural form from numChannels and formats the same
                // number into it. For example, 1 gets the singular form and 5 the plural.
                String channelStr = context.getResources().getQuantityString(R.plurals.Channels_Plural, numChannels, numChannels);
                channels.setText(channelStr);
            } else {
                // Used when there are no resources. For example, 3 channels gives "3 Channel(s)".
                String text = String.format(Locale.ENGLISH, "%d Channel(s)", collection.getNumChannels());
                channels.setText(text);
            }

            Spinner spinner = convertView.findViewById(R.id.vertSpinner);
            // The blank first entry is the spinner's resting value. Selecting it matches no case
            // in the switch below, so it does nothing.
            String[] spinnerArray = new String[] {"", "Edit Subscriptions", "Rename Collection", "Delete Collection"};
            ArrayAdapter<String> spinnerAdapter = new DropDownAdapter(context, R.layout.spinner_item, spinnerArray);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
            // Kept non-focusable so the row still receives the list's item clicks.
            spinner.setFocusable(false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // the spinner reports its initial selection once; ignore it
                private boolean skipFirst = true;
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (skipFirst) {
                        skipFirst = false;
                        return;
                    }

                    // Dispatches on the entry text, so these case labels must match spinnerArray
                    // exactly. collection is the item captured for this row when getView ran.
                    String value = ((TextView)view).getText().toString();
                    AppData.logError(value);
                    switch (value) {
                        case "Edit Subscriptions":
                            showSubscriptions(collection.getId(), collection.getTitle());
                            break;
                        case "Delete Collection":
                            showDeleteDialog(collection);
                            break;
                        case "Rename Collection":
                            showRenameDialog(collection.getId(), collection.getTitle());
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            return convertView;
        }

        @Override
        public MyCollection getItem(int position) {
            return visibleCollections.get(position);
        }

        /**
         * Pre-fills the current title. An empty new title only shows a toast; otherwise
         * AppData.renameCollection stores it and the list reloads.
         */
        private void showRenameDialog(final int collectionId, String title) {
            if (getActivity() == null) {
                return;
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View renameView = inflater.inflate(R.layout.dialog_collection, null);
            final EditText nameInput = renameView.findViewById(R.id.collectionName);
            nameInput.setText(title);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(renameView);
            builder.setTitle(getString(R.string.Rename_Collection));
            builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    String newTitle = nameInput.getText().toString();
                    if (newTitle.isEmpty()) {
                        KodiConnection.showToast(getString(R.string.Provide_Collection_Name));
                    } else {
                        AppData.renameCollection(collectionId, newTitle);
                        reloadCollections();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.Cancel), null);

            builder.create().show();
        }

        /**
         * Asks for confirmation, with the collection's title in the heading. Only the positive
         * button deletes and reloads; Cancel changes nothing.
         */
        private void showDeleteDialog(final MyCollection item) {
            if (getActivity() == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.Delete_Collection) + " " + item.getTitle());
            builder.setMessage(getString(R.string.Delete_Collection_Confirmation));
            builder.setPositiveButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppData.deleteCollection(item);
                    reloadCollections();
                }
            });
            builder.setNegativeButton(getString(R.string.Cancel), null);

            builder.create().show();
        }
    }
}
