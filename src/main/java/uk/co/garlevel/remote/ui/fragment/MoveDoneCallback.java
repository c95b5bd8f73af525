/*
 * Last step of playNext. When the player confirms the range move, it applies the same move to the
 * video in VideoQueue through moveAfter with the target index from MoveToPositionCallback, then
 * shows a toast.
 */
package uk.co.garlevel.remote.ui.fragment;

import app.youtube.task.VideoQueue;
import app.kodi.KodiConnection;
import app.rpc.Callback;
import app.rpc.JsonRpcRequestQueue;

class MoveDoneCallback implements Callback<JsonRpcRequestQueue.Results> {

    final MoveToPositionCallback parent;
    final int target;

    MoveDoneCallback(MoveToPositionCallback parent, int target) {
        this.parent = parent;
        this.target = target;
    }

    @Override
    public void onResult(JsonRpcRequestQueue.Results result) {
        VideoQueue.moveAfter(parent.video, target);
        KodiConnection.showToast("Video moved");
    }


}
