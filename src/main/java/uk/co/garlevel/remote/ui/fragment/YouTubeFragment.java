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
import com.google.android.youtube.player.b;
import com.google.android.youtube.player.d_2;
import com.google.android.youtube.player.e_2;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.ItemListFragment;
import uk.co.garlevel.remote.ui.MenuActivity;

/**
 * Player state lives in static fields so isFullscreen and pausePlayer can be called without an
 * instance, and it outlives any single fragment view.
 */
public class YouTubeFragment
        extends ItemListFragment
        implements d_2.d_3,
                   d_2.b {

    /**
     * Cursor into VideoQueue; every prev/next step is computed relative to this id.
     */
    private static String currentVideoId;
    private static e_2 playerFragment;
    private static d_2 player;
    private static boolean fullscreen;
    private QueueFragment playlistFragment;
    private FrameLayout playerFrame;
    private View collapsedDetails;
    private TextView miniTitleView;
    private TextView miniSubtitleView;

    public static boolean isFullscreen() {
        return fullscreen;
    }

    public static void pausePlayer() {
        if (player != null) {
            player.b(false);
        }
    }

    private void updateMiniPlayer() {
        int index = VideoQueue.indexOfVid(currentVideoId);
        if (playlistFragment != null) {
            playlistFragment.getListView().setItemChecked(index, true);
            playlistFragment.getListView().setSelection(index);
        }
        // When the id is not in the queue map, the title and subtitle keep their previous text.
        Video vid = VideoQueue.getQueueMap().get(currentVideoId);
        if (vid != null) {
            miniTitleView.setText(vid.getTitle());
            miniSubtitleView.setText(vid.getChannelTitle());
        }
    }

    @Override
    public void showLoading() {
        // The buttons do nothing until the player is initialized.
        if (player == null) return;
        if (player.c()) {
            player.a();
        } else {
            player.d();
        }
    }

    @Override
    public void hideLoading() {
        if (player == null) return;
        // Steps back one position; when the current video is at index 0 this gives -1 and nothing
        // happens.
        int index = VideoQueue.indexOfVid(currentVideoId) - 1;
        if (index >= 0) {
            currentVideoId = VideoQueue.getVidAt(index);
            if (currentVideoId != null) {
                player.a(currentVideoId);
                updateMiniPlayer();
            }
        }
    }

    @Override
    public void showEmpty() {
        // -30 * 1000 = -30000, the negative of the value refreshList passes.
        if (player != null)
            player.a(-30 * 1000);
    }

    @Override
    public void hideEmpty() {
        if (player != null)
            player.a();
    }

    @Override
    public void updateProgress(int trackNumber, int playHead) {
        // The cursor is replaced before the null checks, so it moves even when no player exists
        // yet.
        currentVideoId = VideoQueue.getVidAt(trackNumber);
        if (player != null && currentVideoId != null) {
            player.a(currentVideoId, playHead);
            updateMiniPlayer();
        }
    }

    @Override
    public void onItemSelected(Video video) {
        VideoQueue.moveAfter(video, VideoQueue.indexOfVid(currentVideoId));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.a();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Captured because inside the anonymous callback `this` refers to the callback, not the
        // fragment.
        final YouTubeFragment self = this;
        playerFragment.a("YOUR_YOUTUBE_API_KEY", new d_2.c_2() {

            @Override
            public void a(d_2.f_2 provider, d_2 yTplayer, boolean wasRestored) {
                // Kept static, so later fragment instances reuse this player until init runs
                // again.
                player = yTplayer;
                player.a(d_2.e_2.MINIMAL);
                player.a(true);
                // The casts pick which listener overload receives this fragment.
                player.a((d_2.d_3) self);
                player.a((d_2.b) self);

                // Skipped when wasRestored is true, when no queue exists, or when no current id is
                // set.
                if (!wasRestored && VideoQueue.getQueue() != null && !TextUtils.isEmpty(currentVideoId)) {
                    player.b(currentVideoId);
                    updateMiniPlayer();
                }
            }

            @Override
            public void a(d_2.f_2 provider, b result) {
                // Shown only when result.a() holds and an activity is attached; every other
                // failure is just logged.
                if (result.a() && getActivity() != null) {
                    result.a(getActivity(), 1).show();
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
            player.a(d_2.e_2.MINIMAL);
        }
        if (playerFrame != null) {
            // 200 x 110 dp converted by screen density; at density 2.0 this is 400 x 220 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics()));
            playerFrame.setLayoutParams(params);
        }
        if (collapsedDetails != null) {
            collapsedDetails.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void i() {
        loadMore();
    }

    @Override
    public void onExpanded() {
        if (player != null) {
            player.a(d_2.e_2.DEFAULT);
        }
        if (playerFrame != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            playerFrame.setLayoutParams(params);
        }
        if (collapsedDetails != null) {
            collapsedDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshList() {
        if (player != null)
            player.a(30 * 1000);
    }

    @Override
    public ItemListFragment getNextFragment() {
        return new KodiFragment();
    }

    @Override
    public void loadMore() {
        if (player == null) return;
        int index = VideoQueue.indexOfVid(currentVideoId);
        // Advances only if a later item exists; with size 3 and index 2 the cursor stays put.
        if (VideoQueue.getQueue().size() > index + 1) {
            currentVideoId = VideoQueue.getVidAt(index + 1);
            if (currentVideoId != null) {
                player.a(currentVideoId);
                updateMiniPlayer();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.youtube_fragment_layout, container, false);

        playerFrame = (FrameLayout) view.findViewById(R.id.youtubefragment_frame);
        collapsedDetails = view.findViewById(R.id.youtube_collapsed_details);
        miniTitleView = (TextView) view.findViewById(R.id.miniTitle);
        miniSubtitleView = (TextView) view.findViewById(R.id.miniSubtitle);
        ImageButton miniPrevButton = (ImageButton) view.findViewById(R.id.miniPrevButton);
        miniPrevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideLoading();
            }
        });
        // Despite the variable name, this is the next button and advances the queue.
        ImageButton miniPlayButton = (ImageButton) view.findViewById(R.id.miniNextButton);
        miniPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadMore();
            }
        });
        ImageButton miniExpandButton = (ImageButton) view.findViewById(R.id.miniExpandButton);
        miniExpandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getActivity() instanceof MenuActivity) {
                    ((MenuActivity) getActivity()).setBottomSheetExpanded(true);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view creation resets the cursor to the head of the queue.
        currentVideoId = VideoQueue.getVidAt(0);
        // A new player fragment replaces the static one and is added into the frame each time the
        // view is created.
        playerFragment = e_2.x0();
        androidx.fragment.app.FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.replace(R.id.youtubefragment_frame, playerFragment);
        trans.commit();
    }

    @Override
    public void setChildFragment(ItemListFragment child) {
        int index = VideoQueue.indexOfVid(currentVideoId);
        if (player != null) {
            // The child gets the queue index plus player.b(), or 0 when no player exists.
            child.updateProgress(index, player.b());
        } else {
            child.updateProgress(index, 0);
        }
    }

    @Override
    public void setItems(boolean showFrag, List<Video> vids) {
        // Videos are enqueued even when there is no player; only playback is gated below.
        VideoQueue.enqueue(vids);

        if (player != null && vids != null && vids.size() > 0) {
            Video vid = vids.get(0);


            // With showFrag the player.c() case is handled first, then player.a(id); otherwise the
            // first video goes to player.b only when player.c() is false.
            if (showFrag) {
                if (player.c()) {
                    player.a();
                }
                player.a(vid.getVideoId());
            } else {
                if (!player.c()) {
                    player.b(vid.getVideoId());
                }
            }
            updateMiniPlayer();
        }
    }

    @Override
    public void a(String videoId) {
        currentVideoId = videoId;
        updateMiniPlayer();
    }

    @Override
    public void f() {
        //NOOP
    }

    @Override
    public void n() {
        //NOOP
    }

    @Override
    public void o() {
        //NOOP
    }

    @Override
    public void a(d_2.a errorReason) {
        AppData.logError("YouTubePlayer error: " + errorReason.name());
    }

    @Override
    public void a(boolean fs) {
        fullscreen = fs;
        if (getActivity() != null) {
            // Portrait is forced only when leaving fullscreen; entering it leaves the orientation
            // unchanged.
            if (!fs) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
