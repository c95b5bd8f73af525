package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A time of Kodi's replies.
 */
public class Dimensions {

    @SerializedName("hours")
    public int red;

    @SerializedName("minutes")
    public int green;

    @SerializedName("seconds")
    public int blue;
}
