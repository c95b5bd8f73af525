/*
 * Keeps one static, app-wide video queue, a history list and a list of ItemsCallback listeners.
 * Each method that changes the queue ends by calling notifyListeners. enqueue and loadFromIds pass
 * the videos they added, while clear, remove, move and moveAfter pass an empty list to signal only
 * that the contents or order changed. loadFromIds gets its videos through VideoCache.fetchVideos
 * and appends them in the result callback. getQueue and getHistory return the live lists, so
 * changes made through them reach listeners only if the caller then calls notifyChanged.
 */
package app.youtube.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.log.AppData;
import app.log.VideoCache;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.ItemsCallback;

public class VideoQueue {
	public static String nextPageToken;
	private static ArrayList<Video> queue = new ArrayList<Video>();
	private static ArrayList<Video> history = new ArrayList<Video>();
	private static List<ItemsCallback> listeners = new ArrayList<ItemsCallback>();

	public static void enqueue(List<Video> vids) {
		queue.addAll(vids);
		VideoQueue.notifyListeners(vids);
	}

	/**
	 * Keys by video id; if an id appears twice, the later queue entry wins.
	 */
	public static Map<String, Video> getQueueMap() {
		HashMap<String, Video> map = new HashMap<String, Video>();
		for (Video vid : queue) {
			map.put(vid.getVideoId(), vid);
		}
		return map;
	}

	public static ArrayList<Video> getQueue() {
		return queue;
	}
	public static ArrayList<Video> getHistory() {
		return history;
	}

	public static int getTotalDuration() {
		int total = 0;
		for (Video vid : VideoQueue.queue) {
			total += vid.getDurationSeconds();
		}
		return total;
	}

	public static void notifyChanged() {
		VideoQueue.notifyListeners(Collections.emptyList());
	}

	/**
	 * An empty id list returns at once, with no fetch and no notification.
	 */
	public static void loadFromIds(List<String> vidIds) {
		if (vidIds.size() == 0) {
			return;
		}
		VideoCache.fetchVideos(vidIds, new ResultCallback<List<Video>>() {

			@Override
			public void onResult(List<Video> result) {
				queue.addAll(result);
				for (Video v : result) {
					AppData.logError(v.getTitle());
				}
				notifyListeners(result);
			}

			@Override
			public void onError(UserRecoverableAuthIOException error) {

			}
		});
	}

	public static void clear() {
		queue.clear();
		VideoQueue.notifyChanged();
	}

	public static void remove(Video... vids) {
		for (Video v : vids) {
			queue.remove(v);
		}
		VideoQueue.notifyChanged();
	}

	public static void move(Video video, boolean up) {
		// When up is true the video swaps with the one before it, otherwise with the one after. At
		// either end, or when absent (index -1), swap throws before changing anything, and
		// listeners are still notified.
		int ind = queue.indexOf(video);
		try {
			if (up) {
				Collections.swap(queue, ind, ind - 1);
			} else {
				Collections.swap(queue, ind, ind + 1);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		notifyChanged();
	}

	public static void removeListener(ItemsCallback listener) {
		listeners.remove(listener);
	}

	/**
	 * target is an index in the queue before removal. The target video is looked up again after
	 * the mover is removed, because its index drops by one when it came later. In [A,B,C,D],
	 * moving A after index 2 removes A to give [B,C,D], finds C at 1 and inserts at 2, giving
	 * [B,C,A,D]. Out-of-range input changes nothing but still notifies.
	 */
	public static void moveAfter(Video vidBeingMoved, int target) {
		int ind = queue.indexOf(vidBeingMoved);
		if (ind >= 0 && ind < queue.size() && (target >= 0 && target < queue.size())) {
			Video tempMoving = queue.get(ind);
			Video tempTarget = queue.get(target);
			queue.remove(ind);
			int nearInd = queue.indexOf(tempTarget);

			queue.add(nearInd + 1, tempMoving);
		}
		notifyChanged();
	}

	public static int indexOfVid(String videoId) {
		for (int j = 0; j < queue.size(); j++) {
			if (queue.get(j).getVideoId().equals(videoId)) {
				return j;
			}
		}
		return -1;
	}

	public static void addListener(ItemsCallback listener) {
		listeners.add(listener);
	}

	/**
	 * dur is in seconds. 3725 gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 125 has no
	 * hours and gives "02:05".
	 */
	public static String formatDuration(int dur) {
		int hours = (int) Math.floor(dur / 3600.0);
		int min = (int) Math.floor((dur % 3600) / 60.0);
		int seconds = dur % 60;
		if (hours == 0) {
			return String.format(Locale.ENGLISH, "%02d:%02d", min, seconds);
		}
		return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, min, seconds);
	}

	public static void notifyListeners(List<Video> items) {

		AppData.logError("NotifyListeners. Vids: " + items.size() + " listeners: " + listeners.size());
		// Loops over a copy, so a listener can add or remove listeners inside onItemsLoaded
		// without a ConcurrentModificationException.
		for (ItemsCallback listener : new ArrayList<ItemsCallback>(listeners)) {
			if (listener != null)
				listener.onItemsLoaded(items);
		}
	}

	/**
	 * Returns the video id at position i, or null when i is outside 0..size-1.
	 */
	public static String getVidAt(int i) {
		if(queue==null) {
			return null;
		}
		int size = queue.size();
		if (i < 0) {
			return null;
		}
		if (i >= size) {
			return null;
		}
		if (size == 0) {
			return null;

		}
		return queue.get(i).getVideoId();
	}

}
