/*
 * Callback with a load step that may throw IOException, plus completion and recoverable-auth-error
 * hooks.
 */
package app.youtube.task;

import java.io.IOException;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public interface QueueCallback  {
	
	void onComplete();

	void onError(UserRecoverableAuthIOException error);
	
	void load() throws IOException;
	
	 
}
