// Stand-in for the YouTube Android Player API's YouTubePlayer (package com.google.android.youtube.player),
// which no package registry serves: only the members the app calls (the player, its listeners,
// provider, style and error reason).
package com.google.android.youtube.player;

/**
 * The in-app player: one loaded or cued video, its playing state and position in milliseconds.
 */
public interface YouTubePlayer {

    /**
     * Hands out a player once it is ready.
     */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /**
     * Told whether a provider could make a player.
     */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /**
     * Told when a video loads (onLoading, then onLoaded), starts, ends or cannot play; onAdStarted
     * is for ads, which the stand-in has none of.
     */
    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Told when the player enters or leaves fullscreen.
     */
    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    enum PlayerStyle {
        DEFAULT,
        MINIMAL
    }

    enum ErrorReason {
        NOT_PLAYABLE
    }

    /** Loads the video and plays it from the start. */
    void loadVideo(String videoId);

    /** Loads the video and plays it from the given position in milliseconds. */
    void loadVideo(String videoId, int timeMillis);

    /** Loads the video without playing it. */
    void cueVideo(String videoId);

    void play();

    void pause();

    boolean isPlaying();

    int getCurrentTimeMillis();

    /** Moves the position by the given milliseconds, never before the start. */
    void seekRelativeMillis(int milliSeconds);

    void setFullscreen(boolean fullscreen);

    void setShowFullscreenButton(boolean show);

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);
}
