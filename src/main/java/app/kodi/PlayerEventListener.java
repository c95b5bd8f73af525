package app.kodi;

public interface PlayerEventListener {
    void onPlayerPlay();
    void onPlayerPause();
    void onPlayerStop();
    void onPlayerResume();
    /**
     * time is the position in whole seconds, e.g. 3725.
     */
    void onPlayerSeek(int time);
}
