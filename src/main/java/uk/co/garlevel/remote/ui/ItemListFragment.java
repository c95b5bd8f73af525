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
     * Show the selected item
     *
     * @param item to show.
     */
    public static void showItemDetails(Activity activity, Video item) {

        if(activity instanceof MenuActivity) {

            SearchFragment.Builder builder = new SearchFragment.Builder();
            builder.setChannelId(item.getChannelId());
            builder.setChannelTitle(item.getChannelTitle());
            SearchFragment newFragment = builder.build();

            ((MenuActivity)activity).showFragment(newFragment);
        }
    }

    public void queueItem(Video item) {

        VideoQueue.move(item, false);
    }

    public void playItem(Video item) {

        VideoQueue.move(item, true);
    }

    public void resetQueue(Video item) {

        VideoQueue.remove(new Video[]{item});

    }

    public void stopPlayback() {

        VideoQueue.clear();
    }

    public abstract void showLoading();
    public abstract void hideLoading();
    public abstract void showEmpty();
    public abstract void hideEmpty();

    public static void openVideo(Activity activity, Video item) {

        if(activity==null || item.getChannelId()==null)
            return;

        Intent intent = YouTubeIntents.createChannelIntent(activity, item.getChannelId());

        activity.startActivity(intent);
    }

    public static void openChannel(Activity activity, Video item) {

        if(activity==null || item.getVideoId()==null)
            return;

        Intent intent = YouTubeIntents.createPlayVideoIntent(activity, item.getVideoId());

        activity.startActivity(intent);
    }

    public abstract void setChildFragment(ItemListFragment child);

    public abstract void setItems(boolean ended, List<Video> items);

    public abstract void updateProgress(int total, int count);

    public abstract void onItemSelected(Video item);

    public abstract void refreshList();

    public abstract ItemListFragment getNextFragment();

    public abstract void loadMore();
}
