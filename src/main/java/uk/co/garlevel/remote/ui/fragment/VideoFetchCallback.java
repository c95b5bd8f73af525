/*
 * Receives the video ids found for a channel and passes them to VideoCache.fetchVideos with a
 * QueueCallback. That callback queues the fetched videos and then hides the progress dialog held
 * here.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.app.ProgressDialog;

import java.util.List;

import app.youtube.task.ResultCallback;
import app.log.VideoCache;

class VideoFetchCallback implements ResultCallback<List<String>> {

  final ProgressDialog dialog;

  VideoFetchCallback(CollectionsFragment2 collectionsFragment2, ProgressDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onResult(List<String> result) {
    VideoCache.fetchVideos(result, new QueueCallback(this));
  }

  @Override
  public void onError(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException error) {

  }
}
