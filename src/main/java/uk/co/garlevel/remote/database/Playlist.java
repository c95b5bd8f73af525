package uk.co.garlevel.remote.database;

/**
 * One of the account's YouTube playlists, stored by its playlist ID with its title.
 */
public class Playlist {
    private String id;

    private String title;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
