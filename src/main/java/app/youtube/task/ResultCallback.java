package app.youtube.task;

import e.b.b.a.c.d.a.b.a.d_2;

/**
 * Passes either a result of type T or an error through onError.
 */
public interface ResultCallback<T> {

	void onResult(T result);
	
	void onError(d_2 error);
}
