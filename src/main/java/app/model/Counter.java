package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of Player.GetActivePlayers.
 */
public class Counter {

    /**
     * The player id.
     */
    @SerializedName("playerid")
    public int playerId;
}
