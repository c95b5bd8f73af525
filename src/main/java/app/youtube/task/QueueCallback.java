package app.youtube.task;

import java.io.IOException;

import e.b.b.a.c.d.a.b.a.d_2;

public interface QueueCallback  {
	
	void onComplete();

	void onError(d_2 message);
	
	/**
	 * The only member here allowed to throw IOException.
	 */
	void load() throws IOException;
	
	 
}
