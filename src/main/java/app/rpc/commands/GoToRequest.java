/*
 * Moves the given player within its playlist to the target named by the to string, which is sent
 * unchanged as a string param.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

public class GoToRequest extends JsonRpcRequest<String> {

    public GoToRequest(int playerId, String to) {
        super(String.class);
        putParam("playerid", playerId);
        putParam("to", to);
    }

    @Override
    public String getMethod() {
        return "Player.GoTo";
    }
}
