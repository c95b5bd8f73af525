/*
 * Base for every JSON-RPC call. A subclass names the method through getMethod and adds its
 * arguments with putParam in its own constructor, while this class holds the request object those
 * calls fill in. send either fires the request without reading the reply, or registers a handler.
 * That handler pulls the result text out with parseResult, turns it into T with Gson through
 * parse, and hands it to the callback. Subclasses override parseResult when the value they want
 * sits deeper inside the reply.
 */
package app.rpc;

import com.google.gson.Gson;

import java.util.Locale;

import app.kodi.KodiConnection;
import app.kodi.ResponseHandler;
import app.log.AppData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates the JsonRPC requests to send. All requests should be derived from
 * here.
 */

public abstract class JsonRpcRequest<T> {

    /**
     * One Gson instance shared by all requests and used only by parse.
     */
    private final static Gson parser = new Gson();
    /**
     * Class Gson builds from the result text; array results are given as their array class, such
     * as Counter[].class.
     */
    private Class<T> type;
    private JSONObject request;

    /**
     * getMethod is called here, before the subclass constructor body runs, so it must return a
     * constant and not read subclass fields. Every request carries id 1.
     */
    public JsonRpcRequest(Class<T> type) {
        this.type = type;

        try {
            request = new JSONObject();
            request.put("jsonrpc", "2.0");
            request.put("id", 1);
            request.put("method", getMethod());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates params on the first putParam and returns the same object afterwards, so a request
     * that never calls putParam is sent with no params key at all.
     */
    private JSONObject getParams() throws JSONException {
        if (!request.has("params")) {
            request.put("params", new JSONObject());
        }
        return request.getJSONObject("params");
    }

    public JSONObject getRequest() {
        return request;
    }

    public void putParam(String key, String value) {
        try {
            getParams().put(key, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the strings in order, e.g. {"title", "runtime"} becomes ["title","runtime"].
     */
    public void putParam(String key, String[] values) {
        try {
            JSONArray array = new JSONArray();
            for (String v : values) {
                array.put(v);
            }
            getParams().put(key, array);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putParam(String key, int value) {
        try {
            getParams().put(key, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putParam(String key, double value) {
        try {
            getParams().put(key, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putParam(String key, boolean value) {
        try {
            getParams().put(key, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putParam(String key, JSONObject value) {
        try {
            getParams().put(key, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts result text into T with the shared Gson instance and the class given to the
     * constructor.
     */
    public T parse(String jsonString) {
        return parser.fromJson(jsonString, type);
    }

    /**
     * Returns the result member as JSON text, or an empty string when the reply has no result, as
     * in an error reply; send treats that empty string as no value.
     */
    public String parseResult(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("result")) return jsonObject.get("result").toString();
        else return "";
    }

    public void send() {
        KodiConnection.sendCommand(request.toString());
    }

    public void send(final Callback<T> callback) {
        KodiConnection.sendCommandWithCallback(request.toString(), new ResponseHandler() {
            @Override
            public void onResponse(String jsonResponse) {
                try {
                    JSONObject response = new JSONObject(jsonResponse);
                    String jsonString = parseResult(response);
                    // An empty result is only logged and the callback is not called.
                    if (jsonString == null || jsonString.isEmpty()) {
                        AppData.logError(String.format(Locale.ENGLISH, "Response result empty for %s: %s", request.toString(), jsonString));
                    } else {
                        AppData.logError("jsonString: " + jsonString);
                        // parse runs on the same text each time, and the callback only receives a
                        // non-null value.
                        if (parse(jsonString) != null) callback.onResult(parse(jsonString));
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object ends here, and the callback is not called.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Method name written into the request; read once, from the base constructor.
     */
    public abstract String getMethod();
}
