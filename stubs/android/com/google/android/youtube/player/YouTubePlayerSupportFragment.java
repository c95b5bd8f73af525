// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (package
// com.google.android.youtube.player), which no package registry serves: only the members the app
// calls. It streams nothing: its player keeps the video, playing state, position, style and
// fullscreen flag, calls the listeners as the real player would, and shows a plain text naming the
// video and whether it plays.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * A fragment that hosts one player. Initialization reports success once the fragment has its view.
 * A tap on the view stands for the video running to its end.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Player player = new Player();
    private YouTubePlayer.OnInitializedListener pendingListener;
    private TextView statusView;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        pendingListener = listener;
        if (statusView != null) {
            reportReady();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusView = new TextView(inflater.getContext());
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.end();
            }
        });
        player.show();
        return statusView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingListener != null) {
            reportReady();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        statusView = null;
    }

    private void reportReady() {
        YouTubePlayer.OnInitializedListener listener = pendingListener;
        pendingListener = null;
        listener.onInitializationSuccess(this, player, false);
    }

    /**
     * The player behind this fragment.
     */
    private final class Player implements YouTubePlayer {

        private String videoId;
        private boolean playing;
        private boolean started;
        private int positionMillis;
        private boolean fullscreen;
        private boolean showFullscreenButton;
        private PlayerStyle style = PlayerStyle.DEFAULT;
        private PlayerStateChangeListener stateListener;
        private OnFullscreenListener fullscreenListener;

        @Override
        public void loadVideo(String videoId) {
            loadVideo(videoId, 0);
        }

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            if (open(videoId, timeMillis)) {
                play();
            }
        }

        @Override
        public void cueVideo(String videoId) {
            open(videoId, 0);
        }

        /**
         * Takes the video paused at the position and tells the listener it loaded; false when
         * there is no id.
         */
        private boolean open(String id, int timeMillis) {
            playing = false;
            if (TextUtils.isEmpty(id)) {
                videoId = null;
                show();
                if (stateListener != null) stateListener.onError(ErrorReason.NOT_PLAYABLE);
                return false;
            }
            videoId = id;
            started = false;
            positionMillis = Math.max(0, timeMillis);
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(id);
            }
            show();
            return true;
        }

        @Override
        public void play() {
            if (videoId == null || playing) return;
            playing = true;
            show();
            if (!started) {
                started = true;
                if (stateListener != null) stateListener.onVideoStarted();
            }
        }

        @Override
        public void pause() {
            playing = false;
            show();
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public int getCurrentTimeMillis() {
            return positionMillis;
        }

        @Override
        public void seekRelativeMillis(int milliSeconds) {
            positionMillis = Math.max(0, positionMillis + milliSeconds);
            show();
        }

        /**
         * The video has run out: playback stops and the listener hears of it.
         */
        void end() {
            if (videoId == null) return;
            playing = false;
            show();
            if (stateListener != null) stateListener.onVideoEnded();
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            show();
            if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            showFullscreenButton = show;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
            show();
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        /**
         * Writes the state into the fragment's view, if it has one.
         */
        void show() {
            if (statusView == null) return;
            if (videoId == null) {
                statusView.setText("No video");
                return;
            }
            statusView.setText(String.format(Locale.ENGLISH, "%s %s at %d s%s", videoId,
                    playing ? "playing" : "paused", positionMillis / 1000, fullscreen ? " (fullscreen)" : ""));
        }
    }
}
