/*
 * Receives the fetched videos and adds them to the player with addVideos(false, ...), the same
 * flag the search screen uses for its add-to-queue action. It then hides the progress dialog kept
 * by VideoFetchCallback and shows a toast.
 */
package uk.co.garlevel.remote.ui.fragment;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.List;

import app.youtube.task.ResultCallback;
import app.kodi.KodiConnection;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.ItemListFragment;

class QueueCallback implements ResultCallback<List<Video>> {

  final VideoFetchCallback videoFetchCallback;

  QueueCallback(VideoFetchCallback videoFetchCallback) {
    this.videoFetchCallback = videoFetchCallback;
  }

  @Override
  public void onResult(List<Video> videos) {
    ItemListFragment player = PlayerFragment.getPlayer();
    player.addVideos(false, videos);
    videoFetchCallback.dialog.hide();
    KodiConnection.showToast("Added to queue...");
  }

  @Override
  public void onError(UserRecoverableAuthIOException error) {

  }
}
