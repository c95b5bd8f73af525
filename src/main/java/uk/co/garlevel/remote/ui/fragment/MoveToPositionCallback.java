/*
 * Middle step of playNext. Given the player's playback state, it asks the player to move the
 * video's entry from its local-queue index to the playing position. It then chains
 * MoveDoneCallback with that position to repeat the move locally.
 */
package uk.co.garlevel.remote.ui.fragment;

import app.kodi.PlayerCommands;
import app.rpc.Callback;
import app.model.PlaybackState;
import uk.co.garlevel.remote.database.Video;

class MoveToPositionCallback implements Callback<PlaybackState> {

    /**
     * The video's VideoQueue index when playNext ran, also sent as the player's playlist index.
     */
    final int index;
    final Video video;

    MoveToPositionCallback(KodiFragment fragment, int index, Video video) {
        this.index = index;
        this.video = video;
    }

    @Override
    public void onResult(PlaybackState result) {
        // Nothing plays: there is no next position, so the playlist stays as it is.
        if (result == null) return;
        int playingIndex = result.position;
        PlayerCommands.moveItemRange(
                this.index,
                playingIndex,
                new MoveDoneCallback(this, playingIndex)
        );
    }


}
