/*
 * A remote-control panel for a media player reached over JSON-RPC and a websocket. It receives
 * player events (play, pause, stop, resume, seek) and user actions, sends the matching
 * PlayerCommands, and changes the local VideoQueue inside the player's reply callbacks. Most
 * player events and connection work are posted to the main looper before they touch views. The
 * progressTimer field is shared with ItemInfoCallback and the timer tasks: each refresh, pause or
 * stop cancels it, and a fresh now-playing reply may start a new one. Listeners are registered in
 * onCreateView, and connecting starts from onAttach once setup is done or ignored.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import app.youtube.task.VideoQueue;
import app.kodi.KodiConnection;
import app.kodi.KodiWebSocketListener;
import app.kodi.PlayerCommands;
import app.kodi.PlayerEventListener;
import app.kodi.ResponseHandler;
import app.rpc.Callback;
import app.rpc.JsonRpcRequestQueue;
import app.model.Dimensions;
import app.model.PlaybackState;
import app.rpc.video.VideoIdExtractor;
import app.log.AppData;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.ItemListFragment;
import uk.co.garlevel.remote.ui.MenuActivity;

public class KodiFragment extends ItemListFragment implements PlayerEventListener, ResponseHandler.Listener {

    private TextView titleView;
    private View seekControls;
    private View mediaButtonBar;
    private View collapsedButtonBar;
    /**
     * Set in onAttach. refreshNowPlaying, connectToKodi and the setup dialog do nothing without
     * it.
     */
    private Context context;
    /**
     * The inflated layout. The posted handlers check it for null before they look up views.
     */
    private View rootView;
    /**
     * Package-private so ItemInfoCallback can start it and the timer tasks can cancel it. It is
     * null until the first reply with a moving player.
     */
    Timer progressTimer;
    /**
     * Package-private so ItemInfoCallback can load artwork into it. onCollapsed and onExpanded
     * resize it.
     */
    ImageView artView;

    /**
     * Stops the running progress timer first, so the timer started by the new reply is the only
     * one ticking. It then requests the now-playing item, and the reply goes to ItemInfoCallback.
     */
    private void refreshNowPlaying() {
        // Clear current time task
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            // purge drops cancelled tasks from the timer's queue. A cancelled Timer cannot be
            // scheduled again, which is why ItemInfoCallback creates a new one.
            this.progressTimer.purge();
        }
        // Without a context the fragment is detached, so no request is sent, but the timer has
        // still been stopped.
        if (this.context == null) {
            return;
        }
        PlayerCommands.getNowPlaying(new ItemInfoCallback(this));
    }

    @Override
    public void playPause() {
        PlayerCommands.togglePlayPause();
    }

    @Override
    public void skipPrevious() {
        PlayerCommands.skipPrevious();
    }

    @Override
    public void seekBackward() {
        PlayerCommands.seekSmallStep(false);
    }

    @Override
    public void stop() {
        PlayerCommands.stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppData.logError("Moving away from player, stop reconnect...");
        // Only pending connection calls are cancelled here. The websocket listener stays
        // registered until onDestroyView.
        KodiConnection.cancelPendingCalls();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches addListener in onCreateView, so websocket events stop reaching a fragment that
        // has no view.
        KodiWebSocketListener.removeListener(this);
    }

    @Override
    public void onCollapsed() {
        // Switches the panel to its compact form: 75 dp artwork, seek and media buttons hidden,
        // the mini button bar shown and a one-line title. onExpanded reverses each step, and the
        // null checks allow calls before onCreateView has found the views.
        if (this.artView != null) {
            ViewGroup.LayoutParams params = this.artView.getLayoutParams();
            // applyDimension converts density-independent pixels to pixels for this screen, so the
            // height looks the same across screen densities.
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
            this.artView.requestLayout();
        }
        if (this.seekControls != null) {
            this.seekControls.setVisibility(View.GONE);
        }
        if (this.mediaButtonBar != null) {
            this.mediaButtonBar.setVisibility(View.GONE);
        }
        if (this.collapsedButtonBar != null) {
            this.collapsedButtonBar.setVisibility(View.VISIBLE);
        }
        if (this.titleView != null) {
            this.titleView.setMaxLines(1);
        }
    }

    @Override
    public void onPlayerStop() {
        // Resets the panel to its idle state. The work is posted to the main looper because view
        // changes must run on the UI thread and the event may arrive on another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Clear current time task
                if (progressTimer != null) {
                    // A stopped player has nothing to count, so the ticking timer is cancelled
                    // before anything else.
                    progressTimer.cancel();
                    progressTimer.purge();
                }

                if (rootView == null) {
                    AppData.logError("onPlayerStop view null");
                    return;
                }

                // Update UI
                TextView titleText = rootView.findViewById(uk.co.garlevel.remote.R.id.title);
                titleText.setText("Nothing playing...");

                TextView seekCurrentTimeText = rootView.findViewById(uk.co.garlevel.remote.R.id.seek_currentTime);
                seekCurrentTimeText.setText("0:00");
                TextView seekEndTimeText = rootView.findViewById(uk.co.garlevel.remote.R.id.seek_endTime);
                seekEndTimeText.setText("0:00");

                SeekBar seekBar = rootView.findViewById(uk.co.garlevel.remote.R.id.video_seekBar);
                seekBar.setProgress(0);
                // The max goes back to 100 and the bar is disabled, so no seek can be sent while
                // nothing plays.
                seekBar.setMax(100);
                seekBar.setEnabled(false);

                ImageView thumbnail = rootView.findViewById(uk.co.garlevel.remote.R.id.art);
                thumbnail.setImageResource(uk.co.garlevel.remote.R.drawable.thumbnail_placeholder);
            }
        });
    }

    @Override
    public void onPlayerResume() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reads the item and playback state from the player again, which restarts the
                // progress timer if the player is moving.
                refreshNowPlaying();
            }
        });
    }

    /**
     * Player started playing.
     */
    @Override
    public void onPlay() {
        AppData.logError("KodiFragment onPlayerPlay...");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refreshNowPlaying();
                // Ensure queue is populated
                if (VideoQueue.getQueue().size() == 0) {
                    // Get all items in playlist
                    PlayerCommands.getPlaylistItems(new Callback<VideoIdExtractor>() {
                        @Override
                        public void onResult(VideoIdExtractor result) {
                            // Clearing first means anything added locally between the request and
                            // the reply is replaced by the player's list.
                            VideoQueue.clear();
                            VideoQueue.loadFromIds(result.extractAll());
                        }
                    });
                } else {
                    VideoQueue.notifyChanged();
                }
            }
        });
    }

    @Override
    public void onExpanded() {
        if (this.artView != null) {
            ViewGroup.LayoutParams params = this.artView.getLayoutParams();
            // Mirrors onCollapsed with 100 dp artwork and a two-line title, then checks whether
            // setup still needs attention.
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            this.artView.requestLayout();
        }
        if (this.seekControls != null) {
            this.seekControls.setVisibility(View.VISIBLE);
        }
        if (this.mediaButtonBar != null) {
            this.mediaButtonBar.setVisibility(View.VISIBLE);
        }
        if (this.collapsedButtonBar != null) {
            this.collapsedButtonBar.setVisibility(View.GONE);
        }
        if (this.titleView != null) {
            this.titleView.setMaxLines(2);
        }
        // Show dialog if no setup ignored
        if (context != null && !AppData.isSetupIgnored(context)) {
            // The dialog appears only while the HTTP URL is empty and Never has not been chosen,
            // so each expand shows it again until one of those changes.
            if (TextUtils.isEmpty(AppData.getHttpUrl(context))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(uk.co.garlevel.remote.R.string.Missing_Kodi_Setup))
                        .setMessage(getString(uk.co.garlevel.remote.R.string.Kodi_Setup_Message))
                        .setPositiveButton(getString(uk.co.garlevel.remote.R.string.Configure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // getActivity is read several times, so the catch covers it
                                    // turning null between reads.
                                    if (getActivity() != null && getActivity() instanceof MenuActivity) {
                                        ((MenuActivity) getActivity()).showFragment(new SettingsFragment());
                                        ((MenuActivity) getActivity()).setBottomSheetExpanded(false);
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNeutralButton(getString(uk.co.garlevel.remote.R.string.Later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Later only changes the label, so the dialog comes back on the
                                // next expand.
                                if (getView() != null) {
                                    TextView deviceName = getView().findViewById(uk.co.garlevel.remote.R.id.ip);
                                    deviceName.setText("No client configured");
                                }
                            }
                        })
                        .setNegativeButton(getString(uk.co.garlevel.remote.R.string.Never), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The ignored flag is stored only when the fragment still has a
                                // view. With no view, the dialog will appear again.
                                if (getView() != null) {
                                    AppData.setSetupIgnored(context, true);
                                    TextView deviceName = getView().findViewById(uk.co.garlevel.remote.R.id.ip);
                                    deviceName.setText("No client configured");
                                }
                            }
                        });

                // Create the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    public void connectToKodi() {
        if (this.context == null) {
            return;
        }
        // Runs on the main looper. It resets the panel and stops quietly if there is no view or no
        // HTTP URL. Otherwise it shows a connecting label, and on an answer it shows the address,
        // reconciles the playlists and refreshes the now-playing panel.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Ensure Playing section refreshable
                onPlayerStop();

                if (rootView == null) {
                    AppData.logError("onTimeout view null");
                    return;
                }

                if (TextUtils.isEmpty(AppData.getHttpUrl(context))) {
                    // Setup not done bail
                    return;
                }

                // Initialize the view
                final TextView ipView = rootView.findViewById(uk.co.garlevel.remote.R.id.ip);
                ipView.setText("Connecting to " + AppData.getIpAddress(context) + "...");

                // Connect, retrying until Kodi answers
                KodiConnection.connectWithRetry(new ResponseHandler() {
                    @Override
                    public void onResponse(String response) {
                        ipView.setText(AppData.getIpAddress(context));

                        // Ensure Kodi playlist in-sync with VideoQueue
                        PlayerCommands.getPlaylistItems(new Callback<VideoIdExtractor>() {
                            @Override
                            public void onResult(VideoIdExtractor result) {
                                List<String> kodiIds = result.extractAll();
                                int localSize = VideoQueue.getQueue().size();
                                int remoteSize = kodiIds.size();
                                // Which way to sync is chosen by list size. Local 3 and remote 0
                                // uploads, local 0 and remote 5 downloads, and local 3 and remote
                                // 5 clears and reloads. Local 5 and remote 3, or both empty,
                                // leaves both lists as they are.
                                if (localSize > 0 && remoteSize == 0) {
                                    // Upload existing queue to kodi
                                    PlayerCommands.addVideoEntriesToPlaylist(
                                            false,
                                            VideoQueue.getQueue(),
                                            null
                                    );
                                    KodiConnection.showToast("Sending Queue To Kodi...");
                                } else if (localSize == 0 && remoteSize > 0) {
                                    // Download from kodi
                                    VideoQueue.loadFromIds(kodiIds);
                                    KodiConnection.showToast("Downloading Queue From Kodi...");
                                } else if (localSize > 0 && localSize < remoteSize) {
                                    // Reload queue from kodi
                                    VideoQueue.clear();
                                    VideoQueue.loadFromIds(kodiIds);
                                    KodiConnection.showToast("Syncing Queue with Kodi...");
                                }
                            }
                        });

                        // Refresh display
                        refreshNowPlaying();
                    }
                });

            }
        });
    }

    @Override
    public void openSettings() {
        // Does nothing unless the host is a MenuActivity. It shows settings and then collapses the
        // bottom sheet.
        if (getActivity() instanceof MenuActivity) {
            ((MenuActivity) getActivity()).showFragment(new SettingsFragment());
            ((MenuActivity) getActivity()).setBottomSheetExpanded(false);
        }
    }

    @Override
    public void clearQueue() {
        // The local queue is cleared only inside the player's reply, after the playlist has been
        // stopped and cleared there.
        PlayerCommands.stopAndClearPlaylist(new Callback<JsonRpcRequestQueue.Results>() {
            @Override
            public void onResult(JsonRpcRequestQueue.Results result) {
                KodiConnection.showToast("Playlist cleared");
                VideoQueue.clear();
            }
        });
    }

    @Override
    public void seekForward() {
        PlayerCommands.seekSmallStep(true);
    }

    @Override
    public ItemListFragment getNextFragment() {
        // A new instance is returned on each call.
        return new YouTubeFragment();
    }

    @Override
    public void skipNext() {
        PlayerCommands.skipNext();
    }

    @Override
    public void playFrom(int position, int startMillis) {
        // Takes a playlist position and a start offset in milliseconds. handOverTo calls this on
        // the receiving fragment with the playing position and the elapsed time.
        PlayerCommands.seekToTime(
                position,
                startMillis
        );
    }

    @Override
    public void playNext(Video video) {
        // Find video in current playlist and move it to the current cursor position
        int index = VideoQueue.indexOfVid(video.getVideoId());
        // Get current cursor position
        PlayerCommands.getPlaybackState(new MoveToPositionCallback(this, index, video));
    }

    @Override
    public void removeItem(final Video item) {
        // The local queue index is sent as the player's playlist index, so the two lists must stay
        // in the same order.
        int index = VideoQueue.indexOfVid(item.getVideoId());
        PlayerCommands.removeVideo(
                index,
                new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // false means the player refused, and the toast reports that the playing
                        // video cannot be removed. The local queue then stays unchanged.
                        if (result) {
                            KodiConnection.showToast("Removed video");
                            VideoQueue.remove(item);
                        } else {
                            KodiConnection.showToast("Cannot remove playing video");
                        }
                    }
                });
    }

    @Override
    public void onPlayerPause() {
        // Clear current time task
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer.purge();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for player events and connection responses before the layout exists, which is
        // why the posted handlers check rootView for null.
        KodiWebSocketListener.addListener(this);
        ResponseHandler.register(this);
        rootView = inflater.inflate(uk.co.garlevel.remote.R.layout.kodi_fragment_layout, container, false);

        // These references are kept so onCollapsed and onExpanded can toggle them without new
        // lookups.
        artView = rootView.findViewById(uk.co.garlevel.remote.R.id.art);
        seekControls = rootView.findViewById(uk.co.garlevel.remote.R.id.seek_controls);
        mediaButtonBar = rootView.findViewById(uk.co.garlevel.remote.R.id.media_button_bar);
        collapsedButtonBar = rootView.findViewById(uk.co.garlevel.remote.R.id.collapsed_button_bar);
        titleView = rootView.findViewById(uk.co.garlevel.remote.R.id.title);
        titleView.setText("Nothing playing...");

        // Set address of current server
        if (getActivity() != null) {
            TextView ipView = rootView.findViewById(uk.co.garlevel.remote.R.id.ip);
            String address = AppData.getIpAddress(getActivity());
            // An empty stored address shows a prompt to add a device instead.
            ipView.setText(TextUtils.isEmpty(address) ? "Add a KODI device in settings..." : address);
        }

        // Volume button OnClick
        ImageButton volDown = rootView.findViewById(uk.co.garlevel.remote.R.id.volume_down);
        volDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false lowers the volume and the volume-up button passes true.
                PlayerCommands.adjustVolume(false);
            }
        });
        ImageButton volMute = rootView.findViewById(uk.co.garlevel.remote.R.id.volume_mute);
        volMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerCommands.toggleMute();
            }
        });
        ImageButton volUp = rootView.findViewById(uk.co.garlevel.remote.R.id.volume_up);
        volUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerCommands.adjustVolume(true);
            }
        });

        // Mini player buttons onClick
        ImageButton prev = rootView.findViewById(uk.co.garlevel.remote.R.id.miniPrevButton);
        // The mini bar repeats the main transport controls, and its expand button opens the bottom
        // sheet when the host is a MenuActivity.
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerCommands.skipPrevious();
            }
        });
        ImageButton play = rootView.findViewById(uk.co.garlevel.remote.R.id.miniPlayButton);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerCommands.togglePlayPause();
            }
        });
        ImageButton next = rootView.findViewById(uk.co.garlevel.remote.R.id.miniNextButton);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerCommands.skipNext();
            }
        });
        ImageButton expand = rootView.findViewById(uk.co.garlevel.remote.R.id.miniExpandButton);
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MenuActivity) {
                    ((MenuActivity) getActivity()).setBottomSheetExpanded(true);
                }
            }
        });
        return rootView;
    }

    @Override
    public void moveUp(final Video video) {
        // Find video in current playlist and move it
        int index = VideoQueue.indexOfVid(video.getVideoId());
        // Swaps the item with the slot above: the player gets index - 1 and index, so index 4
        // sends 3 and 4, and index 0 sends -1.
        PlayerCommands.moveItem(
                index - 1,
                index,
                new Callback<String>() {
                    @Override
                    public void onResult(String result) {
                        // Any reply other than "OK" leaves the local queue unchanged.
                        if (result.equals("OK")) {
                            VideoQueue.move(video, true);
                            KodiConnection.showToast("Video moved");
                        }
                    }
                }
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // The context is kept for later checks. Connecting starts if a URL is saved or setup is
        // ignored; when setup is ignored and no URL is saved, connectToKodi still stops at its URL
        // check.
        if (AppData.isSetupIgnored(context) || !TextUtils.isEmpty(AppData.getHttpUrl(context))) {
            AppData.logError("Attempt to connect...");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectToKodi();
                }
            });
        }

        if (getActivity() != null && getActivity().getWindow() != null) {
            // ADJUST_PAN pans the window instead of resizing it when the soft keyboard opens.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onSeek(final int position) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rootView == null) {
                    AppData.logError("onPlayerSeek view null");
                    return;
                }
                SeekBar seekBar = rootView.findViewById(uk.co.garlevel.remote.R.id.video_seekBar);
                // The position is applied as seek bar progress, so it must be in the bar's units
                // (one per progress-timer tick), and a running timer keeps counting from it.
                seekBar.setProgress(position);
            }
        });
    }

    @Override
    public void handOverTo(final ItemListFragment nextPlayer) {
        // Reads the player's state, stops playback and tells nextPlayer where to resume.
        PlayerCommands.getPlaybackState(new Callback<PlaybackState>() {
            @Override
            public void onResult(PlaybackState result) {
                // Hands over only with a non-empty queue whose size is at least the playing
                // position. With a queue of 3, position 3 passes and position 4 does not; a null
                // state or an empty queue does nothing.
                if (result != null && VideoQueue.getQueue().size() != 0 && VideoQueue.getQueue().size() >= result.position) {
                    Dimensions time = result.time;
                    // Example: 1 h 2 min 3 s gives 3,600,000 + 120,000 + 3,000 = 3,723,000 ms. The
                    // int cast holds values up to about 596 hours.
                    long playedMillis = TimeUnit.HOURS.toMillis(time.hours) + TimeUnit.MINUTES.toMillis(time.minutes) + TimeUnit.SECONDS.toMillis(time.seconds);
                    // Playback stops before the handoff, so the two players do not play at once.
                    PlayerCommands.stopPlayback();
                    // Send seek timing
                    nextPlayer.playFrom(result.position, (int) playedMillis);
                }
            }
        });
    }

    @Override
    public void addVideos(boolean immediate, final List<Video> list) {
        // The videos join the local queue only in the reply callback, after the player has them.
        // immediate is passed through unchanged.
        PlayerCommands.addVideoEntriesToPlaylist(
                immediate,
                list,
                new Callback<JsonRpcRequestQueue.Results>() {
                    @Override
                    public void onResult(JsonRpcRequestQueue.Results result) {
                        VideoQueue.enqueue(list);
                    }
                }
        );
    }

    @Override
    public void moveDown(final Video item) {
        // Find video in current playlist and move it
        int index = VideoQueue.indexOfVid(item.getVideoId());
        // Mirror of moveUp with the slot below: index 4 sends 5 and 4, and the local move goes
        // down (false).
        PlayerCommands.moveItem(
                index + 1,
                index,
                new Callback<String>() {
                    @Override
                    public void onResult(String result) {
                        if (result.equals("OK")) {
                            VideoQueue.move(item, false);
                            KodiConnection.showToast("Video moved");
                        }
                    }
                }
        );
    }

}
