package uk.co.garlevel.remote.ui.adapter;

import app.youtube.task.ResultCallback;
import app.kodi.KodiConnection;

import e.b.b.a.c.d.a.b.a.d_2;

import java.util.List;

import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.fragment.PlayerFragment;

/**
 * Queues the fetched videos on the player, hides the dialog held by the load callback, and shows a
 * confirmation toast.
 */
class QueueResultCallback implements ResultCallback<List<Video>> {

    final PlaylistLoadCallback loadCallback;

    QueueResultCallback(PlaylistLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onResult(List<Video> videos) {
        PlayerFragment.getInstance().queueVideos(false, videos);
        loadCallback.dialog.hide();
        KodiConnection.showToast("Queued playlist...");
    }

    @Override
    public void onError(d_2 apiError) {
    }
}
