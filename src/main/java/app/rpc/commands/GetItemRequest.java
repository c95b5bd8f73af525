/*
 * Asks the given player for its current item with title, runtime and thumbnail, and parses that
 * item as Metadata.
 */
package app.rpc.commands;

import app.model.Metadata;
import app.rpc.JsonRpcRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItemRequest extends JsonRpcRequest<Metadata> {

    public GetItemRequest(int playerId) {
        super(Metadata.class);
        putParam("playerid", playerId);

        // item properties to return
        putParam("properties", new String[]{"title", "runtime", "thumbnail"});
    }

    /**
     * Returns only the item object inside result. If either level is missing it returns an empty
     * string, so send logs it and skips the callback.
     */
    @Override
    public String parseResult(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("result") && jsonObject.getJSONObject("result").has("item")) {
            return jsonObject.getJSONObject("result").get("item").toString();
        }
        else return "";
    }

    @Override
    public String getMethod() {
        return "Player.GetItem";
    }
}
