/*
 * Asks for the entries at position1 and position2 of the given playlist to trade places. For
 * example, 0 and 2 turn A, B, C into C, B, A.
 */
package app.rpc.commands;

import app.rpc.JsonRpcRequest;

public class PlaylistSwapRequest extends JsonRpcRequest<String> {

    public PlaylistSwapRequest(int playlistId, int position1, int position2) {
        super(String.class);
        putParam("playlistid", playlistId);
        putParam("position1", position1);
        putParam("position2", position2);
    }

    @Override
    public String getMethod() {
        return "Playlist.Swap";
    }
}
