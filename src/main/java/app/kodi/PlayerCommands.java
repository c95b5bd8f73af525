/*
 * Static helpers that drive Kodi playback and the playlist through JSON-RPC requests. Most begin
 * with GetActivePlayersRequest and act on the first player it returns, so each is a chain of
 * asynchronous callbacks. When no player is active, nothing is sent and often no callback runs.
 * Multi-step operations build a list of requests and send it through one JsonRpcRequestQueue,
 * whose Results reach the caller's callback. removeVideo builds on getPlaybackState, and
 * addVideoEntriesToPlaylist on addVideosToPlaylist.
 */
package app.kodi;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.model.Counter;
import app.model.NamePair;
import app.model.PlaybackState;
import app.log.AppData;
import app.rpc.Callback;
import app.rpc.JsonRpcRequest;
import app.rpc.JsonRpcRequestQueue;
import app.rpc.commands.GetActivePlayersRequest;
import app.rpc.commands.GetItemRequest;
import app.rpc.commands.GetPlaylistItemsRequest;
import app.rpc.commands.GetPropertiesRequest;
import app.rpc.commands.GoToRequest;
import app.rpc.commands.OpenRequest;
import app.rpc.commands.PlayPauseRequest;
import app.rpc.commands.PlaylistAddRequest;
import app.rpc.commands.PlaylistClearRequest;
import app.rpc.commands.PlaylistRemoveRequest;
import app.rpc.commands.PlaylistSwapRequest;
import app.rpc.commands.SeekRequest;
import app.rpc.commands.SetFullscreenRequest;
import app.rpc.commands.SetMuteRequest;
import app.rpc.commands.SetVolumeRequest;
import app.rpc.commands.ShutdownRequest;
import app.rpc.commands.StopRequest;
import app.rpc.video.VideoIdExtractor;
import uk.co.garlevel.remote.database.Video;

/**
 * All playlist requests here use playlist 1. The player id is that of the first active player, and
 * -1 means none is active.
 */
public class PlayerCommands {

    /**
     * An empty list returns at once, and callback is never called. The playlist length is read
     * before anything is added and passed to OpenRequest as the position to open. For example, 3
     * items already queued and 2 added gives OpenRequest(1, 3).
     */
    public static void addVideosToPlaylist(final boolean playWhenComplete, final List<String> videoIds, final Callback<JsonRpcRequestQueue.Results> callback) {
        if(videoIds.size() == 0)
            return;

        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                final int playerId = data.length > 0 ? data[0].playerId : -1;
                AppData.logError("addVideosToPlaylist playerId: " + playerId);
                new GetPlaylistItemsRequest(1).send(new Callback<NamePair[]>() {
                    @Override
                    public void onResult(NamePair[] items) {
                        // A null item array is treated as an empty playlist.
                        int count = items == null ? 0 : items.length;
                        List<JsonRpcRequest> requests = new ArrayList<>();

                        for(String id : videoIds)
                            requests.add(new PlaylistAddRequest(1, id));

                        // Playback starts when the caller asks for it, or when nothing is playing
                        // and the auto-start setting is on. Otherwise the videos are only queued.
                        if (playWhenComplete || (playerId == -1 && AppData.isAutoStartEnabled(KodiConnection.getContext()))) {
                            requests.add(new OpenRequest(1, count));
                            requests.add(new SetFullscreenRequest());
                        }

                        new JsonRpcRequestQueue(requests.toArray(new JsonRpcRequest[requests.size()]))
                                .send(callback);
                    }
                });
            }
        });
    }

    /**
     * Collects each entry's video id and delegates to addVideosToPlaylist. An empty list returns
     * without calling callback.
     */
    public static void addVideoEntriesToPlaylist(final boolean playWhenComplete, final List<Video> entries, final Callback<JsonRpcRequestQueue.Results> callback) {
        if(entries.size() == 0)
            return;

        List<String> videoIds = new ArrayList<>();

        for(Video v : entries)
            videoIds.add(v.getVideoId());

        addVideosToPlaylist(playWhenComplete, videoIds, callback);
    }

    /**
     * Wraps the raw playlist items in a VideoIdExtractor before passing them on.
     */
    public static void getPlaylistItems(final Callback<VideoIdExtractor> callback) {
        new GetPlaylistItemsRequest(1).send(new Callback<NamePair[]>() {
            @Override
            public void onResult(NamePair[] data) {
                VideoIdExtractor ids = new VideoIdExtractor(data);
                callback.onResult(ids);
            }
        });
    }

    /**
     * callback receives null when no player is active, and otherwise the properties of the first
     * player, so callers must handle null.
     */
    public static void getPlaybackState(final Callback<PlaybackState> callback) {
        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                final int playerId = data.length == 0 ? -1 : data[0].playerId;

                if(playerId != -1) {
                    new GetPropertiesRequest(playerId).send(callback);
                }
                else
                    callback.onResult(null);
            }
        });
    }

    /**
     * Sends nothing when no player is active; otherwise passes "next" to GoToRequest for the first
     * player.
     */
    public static void skipNext() {
        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                if (data.length == 0)
                    return;
                final int playerId = data[0].playerId;
                if (playerId != -1)
                    new GoToRequest(playerId, "next").send();
            }
        });
    }

    /**
     * Passes percentage to SeekRequest unchanged and sends nothing when no player is active.
     */
    public static void seekToPercent(final Double percentage) {
        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                if (data.length == 0)
                    return;
                int playerId = data[0].playerId;
                if (playerId != -1)
                    new SeekRequest(playerId, percentage).send();
            }
        });
    }

    /**
     * Sends the mode "increment" or "decrement" rather than an absolute level, so no player lookup
     * is needed.
     */
    public static void adjustVolume(boolean increment) {
        String mode = increment ? "increment" : "decrement";
        new SetVolumeRequest(mode).send();
    }

    public static void removeVideo(final int position, final Callback<Boolean> callback) {
        AppData.logError("Removing Video....");
        getPlaybackState(new Callback<PlaybackState>() {
            @Override
            public void onResult(PlaybackState data) {
                // playingPosition is -1 when nothing plays. Removal is refused with false only when
                // position equals it.
                int playingPosition = data == null ? -1 : data.position;

                if (position != playingPosition) {
                    // callback gets true once Kodi answers the removal, whatever the reply text
                    // says.
                    new PlaylistRemoveRequest(1, position).send(new Callback<String>() {
                        @Override
                        public void onResult(String result) {
                            callback.onResult(true);
                        }
                    });
                } else
                    callback.onResult(false);
            }
        });
    }

    /**
     * Adds a stop request only when a player is active. The playlist clear is always added, after
     * any stop.
     */
    public static void stopAndClearPlaylist(Callback<JsonRpcRequestQueue.Results> callback) {
            new GetActivePlayersRequest().send(new Callback<Counter[]>() {
                @Override
                public void onResult(Counter[] data) {
                    List<JsonRpcRequest> requests = new ArrayList<>();
                    if (data.length > 0) {
                        final int playerId = data[0].playerId;
                        requests.add(new StopRequest(playerId));
                    }
                    requests.add(new PlaylistClearRequest(1));
                    new JsonRpcRequestQueue(requests.toArray(new JsonRpcRequest[0])).send(callback);
                }
            });
    }

    /**
     * Opens playlist 1 at position, switches to fullscreen, then waits 2000 ms before seeking
     * player id 1, with no active-player lookup. millis is split into hours, minutes and seconds:
     * 3723000 gives 1 h, 62 − 60 = 2 min and 3723 − 3720 = 3 s, and any leftover milliseconds are
     * dropped.
     */
    public static void seekToTime(int position, final int millis) {
        new JsonRpcRequestQueue(
                new OpenRequest(1, position),
                new SetFullscreenRequest()
        ).send(new Callback<JsonRpcRequestQueue.Results>() {
            @Override
            public void onResult(JsonRpcRequestQueue.Results data) {
                // new Handler() binds to the Looper of the thread running this callback, so that
                // thread must have one. The 2000 ms delay starts when the queue's results arrive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SeekRequest(1,
                        (int)TimeUnit.MILLISECONDS.toHours(millis),
                        (int)(TimeUnit.MILLISECONDS.toMinutes(millis) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))),
                        (int)(TimeUnit.MILLISECONDS.toSeconds(millis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
                        ).send();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Moves an item through a chain of adjacent swaps, which shifts the items in between along.
     * Equal positions return at once without calling callback. Moving forward from 2 to 5 sends
     * three swaps: (2,3), (3,4), (4,5). For backward moves backwardOffset is -1, so the loop sends
     * one swap fewer than the distance, walking downward from oldPos.
     */
    public static void moveItemRange(int oldPos, int newPos, Callback<JsonRpcRequestQueue.Results> callback) {
        if(oldPos == newPos)
            return;

        List<JsonRpcRequest> requests = new ArrayList<>();

        int backwardOffset = oldPos > newPos ? -1 : 0;
        for(int n=0; n < Math.abs(oldPos - newPos) + backwardOffset; n++) {
            if (oldPos < newPos)
                requests.add(new PlaylistSwapRequest(1, oldPos + n, oldPos + n + 1));
            else
                requests.add(new PlaylistSwapRequest(1, oldPos - n, oldPos - n - 1));
        }

        new JsonRpcRequestQueue(requests.toArray(new JsonRpcRequest[0]))
                .send(callback);
    }

    /**
     * A single swap exchanges the two items directly. Unlike in moveItemRange, the items between
     * them keep their places.
     */
    public static void moveItem(int oldPos, int newPos, Callback<String> callback) {
        new PlaylistSwapRequest(1, oldPos, newPos).send(callback);
    }

    /**
     * callback is never called when no player is active. The item and properties requests for the
     * first player are sent together in one queue.
     */
    public static void getNowPlaying(final Callback<JsonRpcRequestQueue.Results> callback) {
        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                final int playerId = data.length == 0 ? -1 : data[0].playerId;
                if(playerId != -1)
                    new JsonRpcRequestQueue(
                            new GetItemRequest(playerId),
                            new GetPropertiesRequest(playerId)
                    ).send(callback);
            }
        });
    }

    /**
     * Nothing is sent when no player is active.
     */
    public static void togglePlayPause() {
        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                if(data.length == 0)
                    return;
                final int playerId = data[0].playerId;
                if(playerId != -1)
                    new PlayPauseRequest(playerId).send();
            }
        });
    }

    /**
     * Sends the mode "smallforward" or "smallbackward" to the first active player, and nothing
     * when there is none.
     */
    public static void seekSmallStep(final boolean forward) {
        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                if(data.length == 0)
                    return;
                final int playerId = data[0].playerId;
                if(playerId != -1) {
                    String mode = forward ? "smallforward" : "smallbackward";
                    new SeekRequest(playerId, mode).send();
                }
            }
        });
    }

    /**
     * Sent with no player lookup and no callback.
     */
    public static void shutdownKodi() {
        new ShutdownRequest().send();
    }

    public static void stopPlayback() {
        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                if(data.length == 0)
                    return;
                final int playerId = data[0].playerId;
                if(playerId != -1)
                    new StopRequest(playerId).send();
            }
        });
    }

    /**
     * Sent with no arguments and no callback.
     */
    public static void toggleMute() {
        new SetMuteRequest().send();
    }

    /**
     * Works like skipNext but passes "previous".
     */
    public static void skipPrevious() {
        new GetActivePlayersRequest().send(new Callback<Counter[]>() {
            @Override
            public void onResult(Counter[] data) {
                if(data.length == 0)
                    return;
                final int playerId = data[0].playerId;
                if(playerId != -1)
                    new GoToRequest(playerId, "previous").send();
            }
        });
    }
}
