/*
 * Delivers a typed result, or an auth error the user can recover from.
 */
package app.youtube.task;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public interface ResultCallback<T> {

	void onResult(T result);
	
	void onError(UserRecoverableAuthIOException error);
}
