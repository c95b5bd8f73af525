package uk.co.garlevel.remote.ui.adapter;

import app.youtube.task.ResultCallback;
import app.kodi.KodiConnection;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.List;

import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.fragment.PlayerFragment;

/**
 * Queues the fetched videos on the player, dismisses the dialog held by the load callback, and
 * shows a confirmation toast.
 */
class QueueResultCallback implements ResultCallback<List<Video>> {

    final PlaylistLoadCallback loadCallback;

    QueueResultCallback(PlaylistLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onResult(List<Video> videos) {
        PlayerFragment.getPlayer().addVideos(false, videos);
        loadCallback.dialog.dismiss();
        KodiConnection.showToast("Queued playlist...");
    }

    @Override
    public void onError(UserRecoverableAuthIOException apiError) {
    }
}
