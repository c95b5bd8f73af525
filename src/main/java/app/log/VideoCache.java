package app.log;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import app.youtube.task.RemoteFetchTask;
import app.youtube.task.ResultCallback;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.database.VideoDao;

/**
 * Video details by ID, from the database where a fresh copy is stored and from the YouTube Data API
 * for the rest. Fetched details are stored; stored ones older than 5 days are fetched again.
 */
public class VideoCache {
    /** How long a stored video stays valid. */
    static final long MAX_AGE_MILLIS = 5L * 24 * 60 * 60 * 1000;

    /**
     * Hands the details of the given videos, in the order of the ids, to the callback on the main
     * thread. Ids the API does not know get a placeholder.
     */
    public static void fetchVideos(final List<String> ids, final ResultCallback<List<Video>> callback) {
        final VideoDao dao = AppData.getDatabase().videoDao();
        dao.deleteExpired();

        final Map<String, Video> known = new HashMap<>();
        long oldest = System.currentTimeMillis() - MAX_AGE_MILLIS;
        if (!ids.isEmpty()) {
            for (Video video : dao.getByIds(ids)) {
                if (video.getDateAdded() != null && video.getDateAdded().getValue() >= oldest) {
                    known.put(video.getVideoId(), video);
                }
            }
        }

        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (String id : ids) {
            if (!known.containsKey(id)) {
                missing.add(id);
            }
        }

        if (missing.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(inOrder(ids, known));
                }
            });
            return;
        }

        final List<String> toFetch = new ArrayList<>(missing);
        RemoteFetchTask task = new RemoteFetchTask(new RemoteFetchTask.VideoDetailsLoader(toFetch,
                new ResultCallback<List<Video>>() {
                    @Override
                    public void onResult(List<Video> result) {
                        List<Video> fetched = new ArrayList<>();
                        for (Video video : result) {
                            // Placeholders stand for ids the API did not return: not stored.
                            if (toFetch.contains(video.getVideoId()) && !known.containsKey(video.getVideoId())) {
                                fetched.add(video);
                                known.put(video.getVideoId(), video);
                            }
                        }
                        if (!fetched.isEmpty()) {
                            dao.insert(fetched.toArray(new Video[0]));
                        }
                        deliver(callback, inOrder(ids, known));
                    }

                    @Override
                    public void onError(final UserRecoverableAuthIOException error) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(error);
                            }
                        });
                    }
                }));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Runs the callback now when on the main thread, else posts it there. */
    private static void deliver(final ResultCallback<List<Video>> callback, final List<Video> videos) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(videos);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(videos);
                }
            });
        }
    }

    private static List<Video> inOrder(List<String> ids, Map<String, Video> videos) {
        List<Video> result = new ArrayList<>();
        for (String id : ids) {
            Video video = videos.get(id);
            result.add(video != null ? video : Video.placeholder());
        }
        return result;
    }
}
