// Stand-in for the YouTube Android Player API's YouTubeIntents (package
// com.google.android.youtube.player), which no package registry serves: only the members the app
// calls, under the names the app's code calls them by.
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

    /** createChannelIntent. */
    public static Intent a(Context context, String channelId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + channelId));
    }

    /** createPlayVideoIntent. */
    public static Intent b(Context context, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    }
}
