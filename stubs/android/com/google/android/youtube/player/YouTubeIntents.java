// Stand-in for the YouTube Android Player API's YouTubeIntents (package
// com.google.android.youtube.player), which no package registry serves: only the members the app
// calls.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open a channel or a video in the YouTube app, or else in the browser.
 */
public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    public static Intent createChannelIntent(Context context, String channelId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + channelId));
    }

    public static Intent createPlayVideoIntent(Context context, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    }
}
