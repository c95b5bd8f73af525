/*
 * Runs an embedded YouTube player as one playback target, driving it from the shared VideoQueue
 * and passing its position to the next target. onViewCreated points the cursor at the first queued
 * video and puts a YouTubePlayerSupportFragment into the frame. onStart initializes that fragment,
 * and only on success does the static player become non-null, so the control methods check it
 * before acting. currentVideoId is the queue cursor: skip methods and playFrom move it, onLoaded
 * resyncs it from the player, and updateMiniPlayer shows it in the list selection and mini title
 * views. Collapse and expand switch between a fixed-size minimal player and a wrap-content default
 * one.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.youtube.task.VideoQueue;
import app.log.AppData;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.ItemListFragment;
import uk.co.garlevel.remote.ui.MenuActivity;

/**
 * Player state lives in static fields so isFullscreen and exitFullscreen can be called without an
 * instance, and it outlives any single fragment view.
 */
public class YouTubeFragment
        extends ItemListFragment
        implements YouTubePlayer.PlayerStateChangeListener,
                   YouTubePlayer.OnFullscreenListener {

    /**
     * Cursor into the queue; positions are looked up from it with VideoQueue.indexOfVid on every
     * call rather than kept as an index.
     */
    private static String currentVideoId;
    private static YouTubePlayerSupportFragment playerFragment;
    /**
     * Stays null until onInitializationSuccess assigns it.
     */
    private static YouTubePlayer player;
    /**
     * Written only by the onFullscreen callback.
     */
    private static boolean fullscreen;
    private QueueFragment playlistFragment;
    private FrameLayout playerFrame;
    private View collapsedDetails;
    private TextView miniTitleView;
    private TextView miniSubtitleView;

    public static boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Leaves the fullscreen field alone; it changes when onFullscreen fires.
     */
    public static void exitFullscreen() {
        if (player != null) {
            player.setFullscreen(false);
        }
    }

    /**
     * Checks and scrolls to the cursor's row, then fills the mini title and subtitle only if the
     * queue map holds an entry for the id.
     */
    private void updateMiniPlayer() {
        int index = VideoQueue.indexOfVid(currentVideoId);
        if (playlistFragment != null) {
            playlistFragment.getListView().setItemChecked(index, true);
            playlistFragment.getListView().setSelection(index);
        }
        Video vid = VideoQueue.getQueueMap().get(currentVideoId);
        if (vid != null) {
            miniTitleView.setText(vid.getTitle());
            miniSubtitleView.setText(vid.getChannelTitle());
        }
    }

    @Override
    public void playPause() {
        // The buttons do nothing until the player is initialized.
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    @Override
    public void skipPrevious() {
        if (player == null) return;
        // There is no wrap-around: at index 0 this gives -1 and nothing happens.
        int index = VideoQueue.indexOfVid(currentVideoId) - 1;
        if (index >= 0) {
            currentVideoId = VideoQueue.getVidAt(index);
            if (currentVideoId != null) {
                player.loadVideo(currentVideoId);
                updateMiniPlayer();
            }
        }
    }

    @Override
    public void seekBackward() {
        // Thirty seconds back, given in milliseconds.
        if (player != null)
            player.seekRelativeMillis(-30 * 1000);
    }

    @Override
    public void stop() {
        if (player != null)
            player.pause();
    }

    @Override
    public void playFrom(int trackNumber, int playHead) {
        // The cursor moves even while the player is not ready, in which case playHead is dropped
        // and a later successful initialization can cue this video.
        currentVideoId = VideoQueue.getVidAt(trackNumber);
        if (player != null && currentVideoId != null) {
            player.loadVideo(currentVideoId, playHead);
            updateMiniPlayer();
        }
    }

    @Override
    public void playNext(Video video) {
        // Only reorders the queue relative to the cursor; the player is untouched, so the change
        // shows when skipNext or onVideoEnded advances.
        VideoQueue.moveAfter(video, VideoQueue.indexOfVid(currentVideoId));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback whenever the host fragment pauses.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; playerFragment was created in onViewCreated, which the fragment
        // lifecycle calls before onStart.
        playerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                player = youTubePlayer;
                // Starts minimal, matching the collapsed layout.
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                player.setShowFullscreenButton(true);
                player.setPlayerStateChangeListener(YouTubeFragment.this);
                player.setOnFullscreenListener(YouTubeFragment.this);

                // A restored player keeps its own state. Otherwise the cursor's video is cued,
                // which prepares it without starting playback.
                if (!wasRestored && VideoQueue.getQueue() != null && !TextUtils.isEmpty(currentVideoId)) {
                    player.cueVideo(currentVideoId);
                    updateMiniPlayer();
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                // Shown only when result.isUserRecoverableError() holds and an activity is attached; every other
                // failure is just logged.
                if (result.isUserRecoverableError() && getActivity() != null) {
                    // The error dialog is shown with request code 1.
                    result.getErrorDialog(getActivity(), 1).show();
                } else {
                    String error = String.format("There was an error initializing the YouTubePlayer (%1$s)", result.toString());
                    AppData.logError(error);
                }
            }
        });
    }

    @Override
    public void onCollapsed() {
        if (player != null) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
        }
        if (playerFrame != null) {
            // 200 by 110 dp converted to pixels; at a display density of 2.0 that is 400 by 220
            // px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics()));
            playerFrame.setLayoutParams(params);
        }
        if (collapsedDetails != null) {
            collapsedDetails.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVideoEnded() {
        // Auto-advance; on the last video skipNext finds no next entry and playback stops there.
        skipNext();
    }

    @Override
    public void onExpanded() {
        if (player != null) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        }
        if (playerFrame != null) {
            // Lets the frame size to the player again, undoing the fixed dp size set in
            // onCollapsed.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            playerFrame.setLayoutParams(params);
        }
        if (collapsedDetails != null) {
            collapsedDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void seekForward() {
        if (player != null)
            player.seekRelativeMillis(30 * 1000);
    }

    @Override
    public ItemListFragment getNextFragment() {
        // The target that handOverTo is expected to pass playback on to.
        return new KodiFragment();
    }

    @Override
    public void skipNext() {
        if (player == null) return;
        int index = VideoQueue.indexOfVid(currentVideoId);
        // With a queue of 3 and the cursor at index 2, 3 > 3 fails and nothing loads.
        if (VideoQueue.getQueue().size() > index + 1) {
            currentVideoId = VideoQueue.getVidAt(index + 1);
            if (currentVideoId != null) {
                player.loadVideo(currentVideoId);
                updateMiniPlayer();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.youtube_fragment_layout, container, false);

        // These views are kept for onCollapsed, onExpanded and updateMiniPlayer, which null-check
        // the layout ones before use.
        playerFrame = view.findViewById(R.id.youtubefragment_frame);
        collapsedDetails = view.findViewById(R.id.youtube_collapsed_details);
        miniTitleView = view.findViewById(R.id.miniTitle);
        miniSubtitleView = view.findViewById(R.id.miniSubtitle);
        ImageButton miniPrevButton = view.findViewById(R.id.miniPrevButton);
        miniPrevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                skipPrevious();
            }
        });
        ImageButton miniNextButton = view.findViewById(R.id.miniNextButton);
        miniNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                skipNext();
            }
        });
        ImageButton miniExpandButton = view.findViewById(R.id.miniExpandButton);
        miniExpandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only a MenuActivity host can expand the bottom sheet; under any other activity
                // the button does nothing.
                if (getActivity() instanceof MenuActivity) {
                    ((MenuActivity) getActivity()).setBottomSheetExpanded(true);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each new view resets the cursor to the head of the queue, dropping any earlier position.
        currentVideoId = VideoQueue.getVidAt(0);
        playerFragment = YouTubePlayerSupportFragment.newInstance();
        androidx.fragment.app.FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        // Replacing rather than adding keeps a single player fragment in the frame.
        trans.replace(R.id.youtubefragment_frame, playerFragment);
        trans.commit();
    }

    @Override
    public void handOverTo(ItemListFragment nextPlayer) {
        // Position is the cursor's queue index plus the current time in milliseconds, so the next
        // target can resume at the same point.
        int index = VideoQueue.indexOfVid(currentVideoId);
        if (player != null) {
            // The next player gets the queue index plus player.getCurrentTimeMillis(), or 0 when no player exists.
            nextPlayer.playFrom(index, player.getCurrentTimeMillis());
        } else {
            nextPlayer.playFrom(index, 0);
        }
    }

    @Override
    public void addVideos(boolean playNow, List<Video> vids) {
        // The videos are queued even when the player is not ready or the list is empty.
        VideoQueue.enqueue(vids);

        if (player != null && vids != null && vids.size() > 0) {
            Video vid = vids.get(0);


            // With playNow the player.isPlaying() case is handled first, then player.loadVideo(id); otherwise the
            // first video goes to player.cueVideo only when player.isPlaying() is false.
            if (playNow) {
                if (player.isPlaying()) {
                    player.pause();
                }
                // loadVideo starts playback at once. In the other branch cueVideo only prepares
                // the video, so a video that is already playing is not interrupted.
                player.loadVideo(vid.getVideoId());
            } else {
                if (!player.isPlaying()) {
                    player.cueVideo(vid.getVideoId());
                }
            }
            updateMiniPlayer();
        }
    }

    @Override
    public void onLoaded(String videoId) {
        // Keeps the cursor in step with whatever the player reports as loaded.
        currentVideoId = videoId;
        updateMiniPlayer();
    }

    @Override
    public void onLoading() {
        //NOOP
    }

    @Override
    public void onAdStarted() {
        //NOOP
    }

    @Override
    public void onVideoStarted() {
        //NOOP
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // Errors are only logged; the cursor does not advance.
        AppData.logError("YouTubePlayer error: " + errorReason.name());
    }

    @Override
    public void onFullscreen(boolean fs) {
        fullscreen = fs;
        if (getActivity() != null) {
            if (!fs) {
                // Leaving fullscreen locks the activity to portrait; entering it leaves
                // orientation to the player.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null && getActivity().getWindow() != null) {
            // Resize mode makes the window shrink above the soft keyboard instead of being covered
            // by it.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
