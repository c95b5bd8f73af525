package app.kodi;

public interface PlayerEventListener {
    void onPlay();
    void onPause();
    void onStop();
    void onResume();
    /**
     * time is the position in whole seconds, e.g. 3725.
     */
    void onSeek(int time);
}
