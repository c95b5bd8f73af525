/*
 * Asks the given player for position, percentage, time and speed, and parses the unwrapped result
 * as PlaybackState.
 */
package app.rpc.commands;

import app.model.PlaybackState;
import app.rpc.JsonRpcRequest;

public class GetPropertiesRequest extends JsonRpcRequest<PlaybackState> {

    public GetPropertiesRequest(int playerId) {
        super(PlaybackState.class);
        putParam("playerid", playerId);
        putParam("properties", new String[]{"position", "percentage", "time", "speed"});
    }

    @Override
    public String getMethod() {
        return "Player.GetProperties";
    }
}
