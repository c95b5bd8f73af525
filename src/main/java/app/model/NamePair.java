package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * One item of Playlist.GetItems.
 */
public class NamePair {

    /**
     * The item's file URL.
     */
    @SerializedName("file")
    public String file;

    /**
     * The item's thumbnail.
     */
    @SerializedName("thumbnail")
    public String thumbnail;
}
