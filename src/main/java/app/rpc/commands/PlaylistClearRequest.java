/*
 * Sends Playlist.Clear with only the playlist id. The reply is parsed as a String.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

/**
 * Remove all entries from the playlist.
 */
public class PlaylistClearRequest extends JsonRpcRequest<String> {

    public PlaylistClearRequest(int playlistId) {
        super(String.class);
        putParam("playlistid", playlistId);
    }

    @Override
    public String getMethod() {
        return "Playlist.Clear";
    }
}
