/*
 * Gson fills these whole-number time parts from the reply's matching keys; a missing key leaves 0.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A time of Kodi's replies.
 */
public class Dimensions {

    @SerializedName("hours")
    public int hours;

    @SerializedName("minutes")
    public int minutes;

    @SerializedName("seconds")
    public int seconds;
}
