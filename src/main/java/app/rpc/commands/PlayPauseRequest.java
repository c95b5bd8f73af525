/*
 * Toggles play and pause on the given player by sending play as the string toggle. The reply is
 * parsed as Integer.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

public class PlayPauseRequest extends JsonRpcRequest<Integer> {

    public PlayPauseRequest(int playerId) {
        super(Integer.class);
        putParam("playerid", playerId);
        putParam("play", "toggle");
    }

    @Override
    public String getMethod() {
        return "Player.PlayPause";
    }
}
