package uk.co.garlevel.remote.database;

import java.util.List;

public interface PlaylistDao {

    /**
     * Rows whose ID is already stored are skipped rather than overwritten.
     */
    void insert(Playlist ...playlists);

    /**
     * Get all playlists in id, title format, together with the "liked videos" playlist.
     *
     * @return list of playlists
     */
    List<Playlist> getAll();

    void clear();
}
