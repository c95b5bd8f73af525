// Stand-in for the YouTube Android Player API's YouTubePlayer (package com.google.android.youtube.player),
// which no package registry serves: only the members the app calls, under the names the app's code
// calls them by (d_2 is YouTubePlayer; its nested types are the player's listeners, provider, style
// and error reason).
package com.google.android.youtube.player;

/**
 * The in-app player: one loaded or cued video, its playing state and position in milliseconds.
 */
public interface d_2 {

    /**
     * Provider: hands out a player once it is ready.
     */
    interface f_2 {
        void a(String developerKey, c_2 listener);
    }

    /**
     * OnInitializedListener: told whether a provider could make a player.
     */
    interface c_2 {
        void a(f_2 provider, d_2 player, boolean wasRestored);

        void a(f_2 provider, com.google.android.youtube.player.b result);
    }

    /**
     * PlayerStateChangeListener: told when a video loads (f, then a(id)), starts (o), ends (i) or
     * cannot play (a(reason)); n is for ads, which the stand-in has none of.
     */
    interface d_3 {
        void f();

        void a(String videoId);

        void n();

        void o();

        void i();

        void a(a reason);
    }

    /**
     * OnFullscreenListener: told when the player enters or leaves fullscreen.
     */
    interface b {
        void a(boolean fullscreen);
    }

    /** PlayerStyle. */
    enum e_2 {
        DEFAULT,
        MINIMAL
    }

    /** ErrorReason. */
    enum a {
        NOT_PLAYABLE
    }

    /** loadVideo: loads the video and plays it from the start. */
    void a(String videoId);

    /** loadVideo: loads the video and plays it from the given position in milliseconds. */
    void a(String videoId, int timeMillis);

    /** cueVideo: loads the video without playing it. */
    void b(String videoId);

    /** play. */
    void d();

    /** pause. */
    void a();

    /** isPlaying. */
    boolean c();

    /** getCurrentTimeMillis. */
    int b();

    /** seekRelativeMillis: moves the position by the given milliseconds, never before the start. */
    void a(int milliSeconds);

    /** setFullscreen. */
    void b(boolean fullscreen);

    /** setShowFullscreenButton. */
    void a(boolean show);

    /** setPlayerStyle. */
    void a(e_2 style);

    /** setPlayerStateChangeListener. */
    void a(d_3 listener);

    /** setOnFullscreenListener. */
    void a(b listener);
}
