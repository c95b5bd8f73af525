/*
 * Sends the given string unchanged as the volume param. The reply is parsed as Integer.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

public class SetVolumeRequest extends JsonRpcRequest<Integer> {

    public SetVolumeRequest(String volume) {
        super(Integer.class);
        putParam("volume", volume);
    }

    @Override
    public String getMethod() {
        return "Application.SetVolume";
    }
}
