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
    public int position;

    /**
     * The percentage played.
     */
    @SerializedName("percentage")
    public double percentage;

    /**
     * The speed: 0 while paused.
     */
    @SerializedName("speed")
    public int speed;

    /**
     * The time played.
     */
    @SerializedName("time")
    public Dimensions time;
}
