package app.rpc;

/**
 * A callback wrapper for requests.
 *
 * @param <T> the type of the result
 */
public interface Callback<T> {

    /**
     * Called only when the response parsed to a non-null value.
     */
    void onResult(T result);
}
