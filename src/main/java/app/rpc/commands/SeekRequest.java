/*
 * Seeks the given player. The value param takes one of three shapes, chosen by constructor: a
 * string, a number, or an object of hours, minutes and seconds. Whatever the shape, the reply is
 * parsed as Placeholder.
 */
package app.rpc.commands;

import app.model.Placeholder;
import app.rpc.JsonRpcRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class SeekRequest extends JsonRpcRequest<Placeholder> {

    public SeekRequest(int playerId, String value) {
        super(Placeholder.class);
        putParam("playerid", playerId);
        putParam("value", value);
    }

    /**
     * value is unboxed here, so a null Double throws NullPointerException.
     */
    public SeekRequest(int playerId, Double value) {
        super(Placeholder.class);
        putParam("playerid", playerId);
        putParam("value", value.doubleValue());
    }

    /**
     * Milliseconds are fixed at 0, so (1, 2, 3) seeks to 1:02:03.000. The fields are sent as
     * given, so values such as 90 seconds are not carried into minutes.
     */
    public SeekRequest(int playerId, int hours, int minutes, int seconds) {
        super(Placeholder.class);
        try {
            putParam("playerid", playerId);

            JSONObject value = new JSONObject();
            value.put("hours", hours);
            value.put("minutes", minutes);
            value.put("seconds", seconds);
            value.put("milliseconds", 0);

            putParam("value", value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getMethod() {
        return "Player.Seek";
    }
}
