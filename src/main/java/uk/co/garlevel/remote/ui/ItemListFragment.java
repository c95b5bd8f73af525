/*
 * Base class for screens that list queued videos and drive a player. Static helpers either open a
 * video's channel as an in-app search or hand a channel or video to the YouTube app. Concrete
 * methods forward queue edits to the shared VideoQueue, and abstract methods leave playback
 * control and handing over to another player to subclasses.
 */
package uk.co.garlevel.remote.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubeIntents;

import java.util.List;

import app.youtube.task.VideoQueue;
import uk.co.garlevel.remote.database.Video;

public abstract class ItemListFragment extends Fragment implements PlayerSheetListener {

    /**
     * Show the videos of the item's channel.
     *
     * @param item whose channel to show.
     */
    public static void searchChannel(Activity activity, Video item) {

        // Only a MenuActivity can host the search screen; for any other activity this call does
        // nothing.
        if(activity instanceof MenuActivity) {

            SearchFragment.Builder builder = new SearchFragment.Builder();
            builder.setChannelId(item.getChannelId());
            builder.setChannelTitle(item.getChannelTitle());
            SearchFragment newFragment = builder.build();

            ((MenuActivity)activity).showFragment(newFragment);
        }
    }

    public void moveDown(Video item) {

        // The boolean selects the direction: false moves down here, true moves up in moveUp.
        VideoQueue.move(item, false);
    }

    public void moveUp(Video item) {

        VideoQueue.move(item, true);
    }

    public void removeItem(Video item) {

        // VideoQueue.remove takes an array, so the single item is wrapped in a one-element array.
        VideoQueue.remove(new Video[]{item});

    }

    public void clearQueue() {

        VideoQueue.clear();
    }

    public abstract void playPause();
    public abstract void skipPrevious();
    public abstract void seekBackward();
    public abstract void stop();

    public static void openChannel(Activity activity, Video item) {

        // The item itself must not be null, because its id is read as soon as the activity check
        // passes. A missing activity or id skips the launch without any message.
        if(activity==null || item.getChannelId()==null)
            return;

        Intent intent = YouTubeIntents.createChannelIntent(activity, item.getChannelId());

        activity.startActivity(intent);
    }

    public static void openVideo(Activity activity, Video item) {

        if(activity==null || item.getVideoId()==null)
            return;

        Intent intent = YouTubeIntents.createPlayVideoIntent(activity, item.getVideoId());

        activity.startActivity(intent);
    }

    public abstract void handOverTo(ItemListFragment nextPlayer);

    public abstract void addVideos(boolean playNow, List<Video> videos);

    public abstract void playFrom(int index, int startMillis);

    public abstract void playNext(Video item);

    public abstract void seekForward();

    public abstract ItemListFragment getNextFragment();

    public abstract void skipNext();
}
