/*
 * Callbacks for Kodi player notifications; onSeek receives total seconds.
 */
package app.kodi;

public interface PlayerEventListener {
    void onPlay();
    void onPlayerPause();
    void onPlayerStop();
    void onPlayerResume();
    void onSeek(int time);
}
