/*
 * Toggles mute by sending mute as the string toggle. The reply is parsed as Boolean.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

public class SetMuteRequest extends JsonRpcRequest<Boolean> {

    public SetMuteRequest() {
        super(Boolean.class);
        putParam("mute", "toggle");
    }

    @Override
    public String getMethod() {
        return "Application.SetMute";
    }
}
