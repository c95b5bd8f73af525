/*
 * Sends System.Shutdown with no params. Being final, it cannot be subclassed.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

public final class ShutdownRequest extends JsonRpcRequest<String> {
    public ShutdownRequest() {
        super(String.class);
    }

    @Override
    public String getMethod() {
        return "System.Shutdown";
    }
}
