/*
 * Appends one entry to the given playlist. The entry is a plugin file URL with the video id added
 * as its video_id query value.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistAddRequest extends JsonRpcRequest<String> {

    public PlaylistAddRequest(int playlistId, String videoId) {
        super(String.class);
        try {
            putParam("playlistid", playlistId);

            JSONObject item = new JSONObject();
            // VideoIdExtractor reads this same video_id query key back from listed items.
            item.put("file", "plugin://plugin.video.youtube/play/?video_id=" + videoId);

            putParam("item", item);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getMethod() {
        return "Playlist.Add";
    }
}
