// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (package
// com.google.android.youtube.player), which no package registry serves: only the members the app
// calls, under the names the app's code calls them by (e_2; its player is a d_2). It streams nothing:
// its player keeps the video, playing state, position, style and fullscreen flag, calls the
// listeners as the real player would, and shows a plain text naming the video and whether it plays.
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
public class e_2 extends Fragment implements d_2.f_2 {

    private final Player player = new Player();
    private d_2.c_2 pendingListener;
    private TextView statusView;

    /**
     * newInstance.
     */
    public static e_2 x0() {
        return new e_2();
    }

    @Override
    public void a(String developerKey, d_2.c_2 listener) {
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
        d_2.c_2 listener = pendingListener;
        pendingListener = null;
        listener.a(this, player, false);
    }

    /**
     * The player behind this fragment.
     */
    private final class Player implements d_2 {

        private String videoId;
        private boolean playing;
        private boolean started;
        private int positionMillis;
        private boolean fullscreen;
        private boolean showFullscreenButton;
        private d_2.e_2 style = d_2.e_2.DEFAULT;
        private d_2.d_3 stateListener;
        private d_2.b fullscreenListener;

        @Override
        public void a(String videoId) {
            a(videoId, 0);
        }

        @Override
        public void a(String videoId, int timeMillis) {
            if (open(videoId, timeMillis)) {
                d();
            }
        }

        @Override
        public void b(String videoId) {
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
                if (stateListener != null) stateListener.a(d_2.a.NOT_PLAYABLE);
                return false;
            }
            videoId = id;
            started = false;
            positionMillis = Math.max(0, timeMillis);
            if (stateListener != null) {
                stateListener.f();
                stateListener.a(id);
            }
            show();
            return true;
        }

        @Override
        public void d() {
            if (videoId == null || playing) return;
            playing = true;
            show();
            if (!started) {
                started = true;
                if (stateListener != null) stateListener.o();
            }
        }

        @Override
        public void a() {
            playing = false;
            show();
        }

        @Override
        public boolean c() {
            return playing;
        }

        @Override
        public int b() {
            return positionMillis;
        }

        @Override
        public void a(int milliSeconds) {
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
            if (stateListener != null) stateListener.i();
        }

        @Override
        public void b(boolean fullscreen) {
            this.fullscreen = fullscreen;
            show();
            if (fullscreenListener != null) fullscreenListener.a(fullscreen);
        }

        @Override
        public void a(boolean show) {
            showFullscreenButton = show;
        }

        @Override
        public void a(d_2.e_2 style) {
            this.style = style;
            show();
        }

        @Override
        public void a(d_2.d_3 listener) {
            stateListener = listener;
        }

        @Override
        public void a(d_2.b listener) {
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
