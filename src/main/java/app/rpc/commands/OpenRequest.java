/*
 * Starts playback of a playlist entry by sending Player.Open. The playlist id and position travel
 * inside a nested item object.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the playlist item at the given position.
 */
public class OpenRequest extends JsonRpcRequest<String> {

    public OpenRequest(int playlistId, int position) {
        super(String.class);
        try {
            // The ids go inside item, not at the top level of params.
            JSONObject item = new JSONObject();
            item.put("playlistid", playlistId);
            item.put("position", position);

            putParam("item", item);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getMethod() {
        return "Player.Open";
    }
}
