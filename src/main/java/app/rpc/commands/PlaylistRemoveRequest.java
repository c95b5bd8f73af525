/*
 * Sends Playlist.Remove for the entry at the given position in the given playlist, with both
 * values as integer params.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

/**
 * Remove one entry from the playlist.
 */
public class PlaylistRemoveRequest extends JsonRpcRequest<String> {

    public PlaylistRemoveRequest(int playlistId, int position) {
        super(String.class);
        putParam("playlistid", playlistId);
        putParam("position", position);
    }

    @Override
    public String getMethod() {
        return "Playlist.Remove";
    }
}
