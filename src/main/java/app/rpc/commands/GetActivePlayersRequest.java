/*
 * Asks for the active players with no params and parses the whole result as a Counter array.
 */
package app.rpc.commands;

import app.model.Counter;
import app.rpc.JsonRpcRequest;

public class GetActivePlayersRequest extends JsonRpcRequest<Counter[]> {

    public GetActivePlayersRequest() {
        super(Counter[].class);
    }

    @Override
    public String getMethod() {
        return "Player.GetActivePlayers";
    }
}
