/*
 * Binds Video objects to rows showing the thumbnail, title, channel, view count text, formatted
 * duration and an optional spinner menu. A chosen option's text and the row's video are passed to
 * a SelectionListener. Thumbnails are loaded through Picasso without being kept in its memory
 * cache. Only positions inside the current list are bound; any other position returns the view
 * unchanged.
 */
package uk.co.garlevel.remote.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.youtube.task.VideoQueue;
import app.log.AppData;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Video;

/**
 * Adapter to handle displaying a list of videos.
 */
public final class VideoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Video> videos;
    private List<String> spinnerOptions;
    private SelectionListener<Video> listener;
    /**
     * This flag is cleared by the first onItemSelected call of any row's spinner, and all rows of
     * this adapter share it.
     */
    private boolean firstSelection = true;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Constructor:
//

    public VideoAdapter(Context context, List<Video> videos) {
        this.context = context;
        this.videos = videos;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * This form enables the spinner menu. The two-argument form leaves spinnerOptions null, which
     * hides the spinner.
     */
    public VideoAdapter(Context context, List<Video> videos,
                        List<String> spinnerOptions, SelectionListener<Video> listener) {
        this.context = context;
        this.videos = videos;
        this.spinnerOptions = spinnerOptions;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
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
        return videos.size();
    }

    /**
     * Override for BaseAdapter, returning the video at the passed position.
     */
    @Override
    public Video getItem(int position) {
        return videos.get(position);
    }

    /**
     * BaseAdapter Override.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Override of BaseAdapter to return a View to be drawn in the ListView.
     * Recycles views during drawing.
     *
     * @return View
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;

        // Recycle an existing view if it exists
        if (convertView == null) {
            view = inflater.inflate(R.layout.video_list_item, parent, false);
        } else {
            view = convertView;
        }

        // A position outside the list, or an empty list, returns the inflated or recycled view
        // without binding any video.
        if (videos.size() > 0 && position < videos.size()) {
            final Video video = videos.get(position);

            ImageView imageView = view.findViewById(R.id.thumbnail);

            RequestCreator requestCreator = Picasso.get().load(video.getThumbnailUrl());
            // NO_STORE keeps decoded thumbnails out of Picasso's memory cache; the placeholder
            // covers both loading and failure.
            requestCreator.memoryPolicy(MemoryPolicy.NO_STORE);
            requestCreator.placeholder(R.drawable.thumbnail_placeholder);
            requestCreator.fit();
            requestCreator.error(R.drawable.thumbnail_placeholder);
            requestCreator.into(imageView);

            TextView videoTitle = view.findViewById(R.id.video_title);
            videoTitle.setText(video.getTitle());

            TextView videoChannel = view.findViewById(R.id.video_channel);
            videoChannel.setText(video.getChannelTitle());

            TextView videoViewCount = view.findViewById(R.id.video_views);
            videoViewCount.setText(video.getViewCountText());

            TextView videoDuration = view.findViewById(R.id.video_duration);
            // The duration in seconds is turned into display text by VideoQueue.formatDuration.
            videoDuration.setText(VideoQueue.formatDuration(video.getDurationSeconds()));

            final Spinner spinnerButton = view.findViewById(R.id.vertSpinner);
            if (spinnerOptions != null && spinnerOptions.size() != 0) {
                List<String> spinnerItems = new ArrayList<>();
                // The blank first entry is the initial selection, which DropDownAdapter hides, so
                // real options start at index 1.
                spinnerItems.add("");
                spinnerItems.addAll(spinnerOptions);
                spinnerButton.setAdapter(new DropDownAdapter(context, R.layout.spinner_item,
                        spinnerItems.toArray(new String[spinnerItems.size()])));
                spinnerButton.setFocusable(false);

                spinnerButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // First selection is on init, so stops it from triggering.
                        if (firstSelection) {
                            firstSelection = false;
                        } else {
                            String selected = ((TextView) view).getText().toString();
                            AppData.logError(selected);
                            // Passes the chosen option's text and the video bound to this row.
                            // listener is set only by the four-argument constructor.
                            listener.select(selected, video);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                // With no options the spinner is hidden for this row.
                spinnerButton.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
