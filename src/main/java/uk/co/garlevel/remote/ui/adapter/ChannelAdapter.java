/*
 * Binds a list of Subscription channels to rows showing a thumbnail, title, collection count and
 * an optional spinner menu. Picking a spinner entry passes its text and the row's channel to a
 * SelectionListener. getFilter narrows the visible list by a case-insensitive title match, always
 * starting from the unfiltered list. When a ListView has been supplied, it re-applies each visible
 * channel's isSelected flag as the row's checked state, because filtering moves channels to new
 * positions.
 */
package uk.co.garlevel.remote.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.log.AppData;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Subscription;

public final class ChannelAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * This field is optional and set through setListView. When it is null, filtering does not
     * touch checked states.
     */
    private ListView listView;
    /**
     * The list currently shown. It starts as the same reference as originalChannels and is
     * replaced by each filter result.
     */
    private List<Subscription> channels;
    private final LayoutInflater inflater;
    /**
     * The unfiltered source that every filter pass reads. Filtering never modifies it; it only
     * swaps which list channels points to.
     */
    private final List<Subscription> originalChannels;
    private List<String> spinnerOptions;
    private SelectionListener<Subscription> listener;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Constructor:
//

    public ChannelAdapter(Context context, List<Subscription> channels) {
        // The two-argument form passes no spinner options and no listener, so getView hides the
        // spinner on every row.
        this(context, channels, null, null);
    }

    public ChannelAdapter(Context context, List<Subscription> channels,
                          List<String> spinnerOptions, SelectionListener<Subscription> listener) {
        this.context = context;
        this.channels = channels;
        this.spinnerOptions = spinnerOptions;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.originalChannels = channels;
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
        return channels.size();
    }

    /**
     * BaseAdapter Override.
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the same channel can get a different id after
        // filtering.
        return position;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults filterResults = new FilterResults();
                // An empty query restores the original list. The check runs on the untrimmed text,
                // so "   " takes the else branch, trims to "" and matches every title.
                if (charSequence.toString().isEmpty()) {
                    filterResults.count = originalChannels.size();
                    filterResults.values = originalChannels;
                } else {
                    // Matching is a lowercase substring test. For example, "  News " becomes
                    // "news" and matches the title "BBC News".
                    String filterString = charSequence.toString().toLowerCase().trim();

                    List<Subscription> filteredList = new ArrayList<>();
                    for (Subscription channel : originalChannels) {
                        if (channel.getTitle().toLowerCase().contains(filterString)) {
                            filteredList.add(channel);
                        }
                    }

                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter delivers results on the UI thread. Positions shift after filtering, so
                // each row's checked state is rebuilt from its channel's isSelected.
                channels = (List<Subscription>) filterResults.values;

                if (listView != null) {
                    for (int i = 0; i < channels.size(); i++) {
                        listView.setItemChecked(i, channels.get(i).isSelected());
                    }
                }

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
    public View getView(int position, View convertView, ViewGroup parent) {
        final Subscription channel = channels.get(position);
        View view;

        // Recycle an existing view if it exists
        if (convertView == null) {
            view = inflater.inflate(R.layout.sub_list_item, parent, false);
        } else {
            view = convertView;
        }

        ImageView imageView = view.findViewById(R.id.thumbnail);

        // The placeholder is shown both while loading and when the load fails; fit() scales the
        // image to the ImageView's size.
        RequestCreator requestCreator = Picasso.get().load(channel.getThumbnailUrl());
        requestCreator.placeholder(R.drawable.thumbnail_placeholder);
        requestCreator.fit();
        requestCreator.error(R.drawable.thumbnail_placeholder);
        requestCreator.into(imageView);

        TextView channelTitle = view.findViewById(R.id.channel_title);
        channelTitle.setText(channel.getTitle());

        TextView collectionsView = view.findViewById(R.id.channel_collections);
        // quantity serves as both the plural selector and the format argument. The fixed English
        // string is used only when no context or resources are available.
        if (context != null && context.getResources() != null) {
            int quantity = channel.getNumCollections();
            collectionsView.setText(context.getResources()
                    .getQuantityString(R.plurals.Collections_Plural, quantity, quantity));
        } else {
            collectionsView.setText(String.format(Locale.ENGLISH, "%d Collection(s)", channel.getNumCollections()));
        }

        Spinner spinnerButton = view.findViewById(R.id.vertSpinner);
        if (spinnerOptions != null && spinnerOptions.size() != 0) {
            // A blank entry at index 0 is the spinner's initial selection. DropDownAdapter hides
            // it in the dropdown, so the real options start at index 1.
            List<String> spinnerItems = new ArrayList<>();
            spinnerItems.add("");
            spinnerItems.addAll(spinnerOptions);
            spinnerButton.setAdapter(new DropDownAdapter(context, R.layout.spinner_item,
                    spinnerItems.toArray(new String[spinnerItems.size()])));
            spinnerButton.setFocusable(false);

            // A new listener, with first set to true, is attached every time the row is bound. The
            // skip of the initial selection therefore applies per bind.
            spinnerButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private boolean first = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // First selection is on init, so stops it from triggering.
                    if (first) {
                        first = false;
                    } else {
                        String selected = ((TextView) view).getText().toString();
                        AppData.logError(selected);
                        // The listener comes from the four-argument constructor. selected is the
                        // option's text, for example the first entry of spinnerOptions.
                        listener.select(selected, channel);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // With no options the spinner is hidden. Options are fixed per adapter, so recycled
            // rows stay consistent.
            spinnerButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Override for BaseAdapter, returning the channel at the passed position.
     */
    @Override
    public Subscription getItem(int position) {
        return channels.get(position);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Public Methods:
//

    public void setListView(ListView listView) {
        // Called by the host to enable checked-state syncing in publishResults.
        this.listView = listView;
    }
}
