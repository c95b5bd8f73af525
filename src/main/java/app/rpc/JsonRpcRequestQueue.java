/*
 * Sends several requests as one JSON array. When a callback is given, it splits the reply array
 * back by position, so the i-th reply is read with the i-th request's parseResult and parse.
 * Parsed values go into a Results map keyed by their runtime class, so callers fetch each value by
 * class rather than by position. The array is built once in the constructor from each request's
 * current JSON object.
 */
package app.rpc;

import java.util.HashMap;
import java.util.Map;

import app.kodi.KodiConnection;
import app.kodi.ResponseHandler;
import app.log.AppData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use for sending multiple JsonRpcRequests at the same time.
 */
public class JsonRpcRequestQueue {

    /**
     * Kept so replies can be matched to requests by index.
     */
    private JsonRpcRequest<?>[] requests; // List of requests.
    private JSONArray json; // JSON array to send.

    // Builds JsonRpcRequests into a JSON array.
    public JsonRpcRequestQueue(JsonRpcRequest<?>... requests) {
        this.requests = requests;

        json = new JSONArray();
        for (JsonRpcRequest request : requests) {
            json.put(request.getRequest());
        }

        AppData.logError("QueueJson: " + json.toString());
    }

    // send w/o callback
    public void send() {
        KodiConnection.sendCommand(json.toString());
    }

    public void send(final Callback<Results> callback) {
        // A null callback falls back to sending without reading the reply.
        if (callback == null) send();
        else {
            KodiConnection.sendCommandWithCallback(json.toString(), new ResponseHandler() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONArray jsonArray = new JSONArray(response);

                        // If the reply count differs from the request count, nothing is parsed and
                        // the callback is never called.
                        if (jsonArray.length() != requests.length) return;



                        Map<Class<?>, Object> values = new HashMap<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject reply = jsonArray.getJSONObject(i);
                            String jsonString = requests[i].parseResult(reply);
                            AppData.logError("queueJson: " + jsonString);

                            // Null parses are left out, so Results.get returns null for them. Two
                            // results of the same class keep only the later one.
                            if(requests[i].parse(jsonString) !=null)
                                values.put(requests[i].parse(jsonString).getClass(), requests[i].parse(jsonString));
                        }

                        callback.onResult(new Results(values));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Read-only view of the parsed values, looked up by the exact runtime class of each value.
     */
    public static class Results {

        private Map<Class<?>, Object> values;

        Results(Map<Class<?>, Object> values) {
            this.values = values;
        }

        /**
         * For example, the value from a GetActivePlayersRequest is found with
         * get(Counter[].class). A class with no entry gives null.
         */
        public <T> T get(Class<T> key) {
            if (values.containsKey(key)) {
                return key.cast(values.get(key));
            }
            else {
                return null;
            }
        }
    }
}
