package app.log;

import uk.co.garlevel.remote.database.Video;

/**
 * Lets tests of other packages fill the video cache, so queues load without the YouTube API.
 */
public final class CachedVideos {

    private CachedVideos() {
    }

    public static void store(Video... videos) {
        AppData.getDatabase().videoDao().insert(videos);
    }
}
