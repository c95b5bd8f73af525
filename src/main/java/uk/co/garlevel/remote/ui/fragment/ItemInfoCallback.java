/*
 * Turns the results of one now-playing request into the player panel. It reads the item's metadata
 * and playback state from the shared result set, loads the artwork, fills the title, seek bar and
 * time labels, and sets the seek bar to send percentage seeks. When the player's speed is not zero
 * it starts a one-second Timer and stores it in the fragment's progressTimer field, which
 * ProgressTimerTask and ProgressUpdateRunnable then drive. refreshNowPlaying cancels the previous
 * timer before each request, so one timer ticks at a time.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.text.TextUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.MemoryPolicy;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;

import app.youtube.task.VideoQueue;
import app.kodi.PlayerCommands;
import app.rpc.Callback;
import app.rpc.JsonRpcRequestQueue;
import app.model.Metadata;
import app.model.PlaybackState;

class ItemInfoCallback implements Callback<JsonRpcRequestQueue.Results> {

    /**
     * Gives access to the fragment's view, its artView and its progressTimer field, which this
     * callback replaces.
     */
    final KodiFragment fragment;

    ItemInfoCallback(KodiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(JsonRpcRequestQueue.Results results) {
        Metadata meta = results.get(Metadata.class);
        PlaybackState playStats = results.get(PlaybackState.class);
        // Both parts are needed to fill the panel, so if either is absent from the results nothing
        // on screen changes.
        if (meta == null || playStats == null) { return; }
        String itemName = meta.getDisplayName();
        String artUrl = meta.thumbnail;
        int itemDuration = meta.duration;
        double percentage = playStats.percentage;
        int speed = playStats.speed;

        // The fragment may have lost its view by the time the reply arrives, and every lookup
        // below goes through that view.
        if (fragment.getView() == null) { return; }

        // Async load image from url into view
        if (artUrl != null) {
            // Strip url prefix
            artUrl = artUrl.replaceAll("image://", "");
            // Ensure no trailing slash
            if (artUrl.endsWith("/")) {
                artUrl = artUrl.substring(0, artUrl.length() - 1);
            }
            try {
                // Url decode it
                artUrl = URLDecoder.decode(artUrl, "UTF-8");
                // Load into view
                if (!TextUtils.isEmpty(artUrl)) {
                    RequestCreator rq = Picasso.get().load(artUrl);
                    rq.centerCrop();
                    rq.fit();
                    rq.error(uk.co.garlevel.remote.R.drawable.thumbnail_placeholder);
                    // NO_STORE keeps the loaded bitmap out of the memory cache. fit and centerCrop
                    // scale the image to the view's bounds, and the placeholder shows if loading
                    // fails.
                    rq.memoryPolicy(MemoryPolicy.NO_STORE);
                    rq.into(fragment.artView);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Update UI
        TextView titleText = fragment.getView().findViewById(uk.co.garlevel.remote.R.id.title);
        titleText.setText(itemName);
        // Example: 25.5 percent of a 200-unit item gives floor(51.0) = 51.
        int currentPosition = (int) Math.floor(percentage * itemDuration / 100);
        SeekBar seekBar = fragment.getView().findViewById(uk.co.garlevel.remote.R.id.video_seekBar);
        // The max is one above the duration, and ProgressUpdateRunnable stops the timer once
        // progress reaches it.
        seekBar.setMax(itemDuration + 1);
        seekBar.setProgress(currentPosition);
        seekBar.setEnabled(true);
        // The listener is replaced on every result, so only the latest closure and its duration
        // apply.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double position = seekBar.getProgress(); // Current position
                // Example: progress 50 of a 200-unit item sends 25.0. With a zero duration this
                // floating-point division gives NaN or infinity instead of throwing.
                position = 100 * position / itemDuration; // calculate seek percent
                PlayerCommands.seekToPercent(position);
            }
        });

        TextView seekEndTimeText = fragment.getView().findViewById(uk.co.garlevel.remote.R.id.seek_endTime);
        seekEndTimeText.setText(VideoQueue.formatDuration(itemDuration));
        TextView seekCurrentTimeText = fragment.getView().findViewById(uk.co.garlevel.remote.R.id.seek_currentTime);
        seekCurrentTimeText.setText(VideoQueue.formatDuration(seekBar.getProgress()));
        // Advance progress every second while playing
        if (speed != 0) {
            fragment.progressTimer = new Timer();
            // schedule with a period runs at fixed delay: the first tick comes at once and each
            // later one about 1000 ms after the previous one. The task runs on the Timer's own
            // thread, not the UI thread.
            fragment.progressTimer.schedule(
                    new ProgressTimerTask(this, seekBar, seekCurrentTimeText),
                    0,
                    1000
            ); // 0 ms delay, 1000 ms period
        }
    }


}
