/*
 * Finds a video id for each NamePair. It tries the query string of the item's file URL first and
 * then its thumbnail text, and returns NO_VIDEO_ID when neither yields one. extractAll keeps input
 * order and adds exactly one entry per item, so its list lines up with playlist positions.
 */
package app.rpc.video;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.NamePair;

/**
 * Extracts video ids from json response.
 */

public class VideoIdExtractor {

    /**
     * Tried in this order against the query string of the item's file URL.
     */
    private static final List<String> videoIdKeys = Arrays.asList("video_id", "videoid");
    private NamePair[] items;

    public VideoIdExtractor(NamePair[] items) {
        this.items = items;
    }

    public List<String> extractAll() {
        List<String> videoIds = new ArrayList<>();

        for (NamePair item : items) {
            videoIds.add(extractVideoId(item));
        }

        return videoIds;
    }

    /**
     * Each source is skipped when its field is null. A query key that is present with an empty
     * value returns an empty string rather than moving on.
     */
    public static String extractVideoId(NamePair item) {
        try {
            if(item.file !=null){
                Uri uri = Uri.parse(item.file);
                for (String videoIdKey : videoIdKeys) {
                    final String videoId = uri.getQueryParameter(videoIdKey);
                    if (videoId != null) {
                        return videoId;
                    }
                }
            }

            if(item.thumbnail !=null){
                // The greedy group takes the text from the first %2fvi%2f up to the last %2f after
                // it.
                Pattern p = Pattern.compile("%2fvi%2f(.*)%2f");
                Matcher m = p.matcher(item.thumbnail);
                if (m.find()) {
                    if(m.groupCount()>0)
                        return m.group(1);
                }

            }

        }
        catch (UnsupportedOperationException e) {
            // Uri.getQueryParameter throws this for non-hierarchical URIs. Because the catch is
            // outside both checks, the thumbnail is then not tried.
            e.printStackTrace();
        }

        // Fallback marker returned when no id was found.
        return "NO_VIDEO_ID";
    }
}
