/*
 * Sends GUI.SetFullscreen with fullscreen set to true, so it only turns fullscreen on and never
 * toggles it.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

public class SetFullscreenRequest extends JsonRpcRequest<String> {

    public SetFullscreenRequest() {
        super(String.class);
        putParam("fullscreen", true);
    }

    @Override
    public String getMethod() {
        return "GUI.SetFullscreen";
    }
}
