/*
 * Lists the entries of one playlist with four properties each and parses them as a NamePair array.
 * It overrides parseResult so that an empty playlist still reaches the callback.
 */
package app.rpc.commands;

import app.log.AppData;
import app.model.NamePair;
import app.rpc.JsonRpcRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns all items of the given playlist, with their file, runtime, thumbnail and title.
 */
public class GetPlaylistItemsRequest extends JsonRpcRequest<NamePair[]> {

    public GetPlaylistItemsRequest(int playlistId) {
        super(NamePair[].class);

        putParam("playlistid", playlistId);
        putParam("properties", new String[]{"file", "runtime", "thumbnail", "title"});
    }

    @Override
    public String parseResult(JSONObject jsonObject) throws JSONException {
        // Pretty-prints the whole reply with an indent of two spaces.
        AppData.logError(jsonObject.toString(2));

        // Three outcomes. When result has items, its items array is returned as text. When result
        // has no items, "[]" is returned, so an empty playlist parses to an empty array. With no
        // result, an empty string is returned, which send drops.
        if (jsonObject.has("result")) {
            JSONObject result = jsonObject.getJSONObject("result");
            if (result.has("items")) return result.get("items").toString();
            else return "[]";
        }
        else return "";
    }

    @Override
    public String getMethod() {
        return "Playlist.GetItems";
    }
}
