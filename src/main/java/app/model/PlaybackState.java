package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The player properties of Player.GetProperties.
 */
public class PlaybackState {

    /**
     * The playlist position.
     */
    @SerializedName("position")
    public int x;

    /**
     * The percentage played.
     */
    @SerializedName("percentage")
    public double scale;

    /**
     * The speed: 0 while paused.
     */
    @SerializedName("speed")
    public int y;

    /**
     * The time played.
     */
    @SerializedName("time")
    public Dimensions origin;
}
