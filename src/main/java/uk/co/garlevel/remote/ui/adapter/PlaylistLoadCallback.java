/*
 * The id stage of queuing a playlist: resolves the received video ids into Video objects through
 * VideoCache. It hands them to a QueueResultCallback that reads this object's dialog. The adapter
 * argument is not stored.
 */
package uk.co.garlevel.remote.ui.adapter;

import android.app.ProgressDialog;

import app.youtube.task.ResultCallback;
import app.log.VideoCache;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.List;

class PlaylistLoadCallback implements ResultCallback<List<String>> {

    /**
     * Package-visible so that QueueResultCallback can dismiss it after queuing.
     */
    final ProgressDialog dialog;

    PlaylistLoadCallback(PlaylistAdapter adapter, ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResult(List<String> videoIds) {
        // Each batch of ids gets its own QueueResultCallback that points back here for the dialog.
        VideoCache.fetchVideos(videoIds, new QueueResultCallback(this));
    }

    @Override
    public void onError(UserRecoverableAuthIOException apiError) {
    }
}
