/*
 * Stops the given player by sending Player.Stop with its player id.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

public class StopRequest extends JsonRpcRequest<String> {

    public StopRequest(int playerId) {
        super(String.class);
        putParam("playerid", playerId);
    }

    @Override
    public String getMethod() {
        return "Player.Stop";
    }
}
