/*
 * Receives shared or opened links and sends the video, or the whole playlist, to the player
 * through PlayerCommands without showing a screen, then finishes. onStart reads the intent's
 * action and takes the URL from the shared text or from the intent data. When a list parameter is
 * present it loads the playlist, and otherwise it sends a single video.
 */
package uk.co.garlevel.remote.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import app.kodi.KodiConnection;
import app.kodi.PlayerCommands;
import app.youtube.task.RemoteFetchTask;
import app.youtube.task.ResultCallback;

public class ShareActivity extends Activity {

    public static String parseVideoId(String url) {

        String videoId;

        Uri uri = Uri.parse(url);

        String host = uri.getHost();

        if (host != null && host.endsWith("youtube.com")) videoId = uri.getQueryParameter("v");
        else videoId = uri.getLastPathSegment();

        return videoId;
    }

    private Uri extractUrl(String text) {
        if (text == null) return null;

        String[] words = text.split(" ");
        for (String word : words) {
            if (word.startsWith("http://") || word.startsWith("https://")) {
                try {

                    // Validate the URL
                    new URL(word);

                    return Uri.parse(word);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set up before any PlayerCommands call below.
        KodiConnection.init(getApplicationContext());

        Intent intent = getIntent();
        String action = intent.getAction();

        if (action == null)
            return;

        if (!action.equals(Intent.ACTION_SEND) && !action.equals(Intent.ACTION_VIEW))
            return;

        Uri url;

        if (action.equals(Intent.ACTION_SEND)) {

            String extra = intent.getStringExtra(Intent.EXTRA_TEXT);

            url = extractUrl(extra);

        } else {

            url = intent.getData();

        }

        if (url == null)
            return;

        String intentString = intent.getComponent() != null ? intent.getComponent().toShortString() : "";

        // Components whose name contains "Queue" only enqueue the videos
        final boolean playNow = !intentString.contains("Queue");

        String playlistId = url.getQueryParameter("list");

        if (playlistId != null) {

            //Load full playlist
            RemoteFetchTask loader = new RemoteFetchTask(new RemoteFetchTask.PlaylistPagingLoader(playlistId, new ResultCallback<List<String>>() {
                @Override
                public void onResult(List<String> page) {
                    // Each page the loader delivers is added as soon as it arrives, all with the
                    // same play-or-queue choice.
                    PlayerCommands.addVideosToPlaylist(playNow, page, null);
                }

                @Override
                public void onError(UserRecoverableAuthIOException error) {
                    //Do Nothing
                }
            }));

            loader.execute();

        } else {

            String videoId = parseVideoId(url.toString());


            PlayerCommands.addVideosToPlaylist(playNow, Collections.singletonList(videoId), null);
        }

        // Clearing the action makes a later onStart on the same intent return early, so the links
        // are not sent twice.
        intent.setAction(null);

        // finish is used up to Lollipop; newer versions also remove the task from the recent list.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            finish();
        } else {
            finishAndRemoveTask();
        }
    }

}
