package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The playing item of Player.GetItem.
 */
public class Metadata {

    @SerializedName("title")
    private String title;

    @SerializedName("label")
    private String label;

    /**
     * The thumbnail, as Kodi's image:// URL.
     */
    @SerializedName("thumbnail")
    public String thumbnail;

    /**
     * The runtime in seconds.
     */
    @SerializedName("runtime")
    public int duration;

    /**
     * The title, or the label when the item has no title.
     */
    public String getDisplayName() {
        return title == null || title.isEmpty() ? label : title;
    }
}
