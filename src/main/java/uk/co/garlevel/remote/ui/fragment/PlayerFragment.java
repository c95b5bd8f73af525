/*
 * Builds the player sheet from transport buttons, a queue summary line, an actions spinner and
 * tabs. The queue list sits in one child frame and the active player fragment in another. Every
 * control forwards to getPlayer(), a static ItemListFragment that all instances share and that is
 * created lazily. Changing the player, by tab or by the spinner's switch entry, means storing it
 * with setPlayer and then calling updatePlayer to swap it into player_frame. VideoQueue notifies
 * onItemsLoaded between onStart and onDestroy to keep the summary current.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Locale;

import app.youtube.task.VideoQueue;
import app.kodi.KodiConnection;
import app.kodi.PlayerCommands;
import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Video;
import uk.co.garlevel.remote.ui.ItemListFragment;
import uk.co.garlevel.remote.ui.ItemsCallback;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.PlayerSheetListener;
import uk.co.garlevel.remote.ui.adapter.DropDownAdapter;

public class PlayerFragment extends Fragment implements ItemsCallback, PlayerSheetListener {

    private QueueFragment listFragment;
    private LinearLayout tabLinearLayout;
    private TextView playlistInfoView;
    /**
     * Static, so the chosen player outlives this fragment and is the one any new instance's
     * onCreate places again.
     */
    private static ItemListFragment player;

    public static void setPlayer(ItemListFragment frag) {
        player = frag;
    }

    /**
     * Never returns null: when no player is set, the first call stores a new KodiFragment and
     * returns it.
     */
    public static ItemListFragment getPlayer() {
        if (player == null) {
            player = new KodiFragment();
        }
        return player;
    }

    public PlayerFragment() {
        // Each instance gets its own QueueFragment, which onViewCreated places in
        // list_fragment_frame.
        listFragment = new QueueFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the addListener call in onStart, so the queue stops calling onItemsLoaded on
        // this fragment.
        VideoQueue.removeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places the current static player as soon as the fragment is created, so a new sheet
        // shows the last chosen player.
        updatePlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        VideoQueue.addListener(this);
        // The toast appears only when there is a context, AppData.isNetworkConnected reports no
        // connection, and the activity is not finishing.
        if ((getContext() != null) && !AppData.isNetworkConnected(getContext())) {
            if ((getActivity() != null) && !(getActivity().isFinishing())) {
                KodiConnection.showToast("No Internet Connection Detected");
            }
        }
    }

    /**
     * Uses tabLinearLayout from onCreateView, so collapse and expand must not be reported before
     * the view is built.
     */
    @Override
    public void onCollapsed() {
        tabLinearLayout.setVisibility(View.GONE);
        getPlayer().onCollapsed();
    }

    @Override
    public void onExpanded() {
        tabLinearLayout.setVisibility(View.VISIBLE);
        getPlayer().onExpanded();
    }

    /**
     * Replaces whatever child sits in player_frame with getPlayer(). To show a different player,
     * call setPlayer first.
     */
    public void updatePlayer() {
        AppData.logError("***** updatePlayer *****");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.player_frame, getPlayer());
        // commitAllowingStateLoss keeps a commit made after the state has been saved from
        // throwing.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.player_fragment_layout, container, false);

        ImageButton button = root.findViewById(R.id.prevButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPlayer().skipPrevious();
            }
        });

        button = root.findViewById(R.id.rewindButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPlayer().seekBackward();
            }
        });

        button = root.findViewById(R.id.playButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPlayer().playPause();
            }
        });

        button = root.findViewById(R.id.stopButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPlayer().stop();
            }
        });

        button = root.findViewById(R.id.forwardButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPlayer().seekForward();
            }
        });

        button = root.findViewById(R.id.nextButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPlayer().skipNext();
            }
        });

        // Sets the first summary text; onItemsLoaded writes the same format again whenever the
        // queue changes.
        String duration = VideoQueue.formatDuration(VideoQueue.getTotalDuration());
        playlistInfoView = root.findViewById(R.id.playlist_info);
        playlistInfoView.setText(String.format(Locale.ENGLISH, "Videos: %d, Total Duration: %s", VideoQueue.getQueue().size(), duration));

        Spinner spinner = root.findViewById(R.id.playlist_spinner);
        // The blank first entry is the resting value and matches no case in the switch.
        String[] spinnerArray = new String[] {"", "Clear Queue", "Switch Player", "Shutdown Kodi"};
        ArrayAdapter<String> adapter = new DropDownAdapter(getContext(), R.layout.spinner_item, spinnerArray);
        spinner.setAdapter(adapter);
        spinner.setFocusable(false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // the spinner reports its initial selection once; ignore it
            private boolean skipFirst = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (skipFirst) {
                    skipFirst = false;
                    return;
                }

                // Dispatches on the entry text, so the case labels must match spinnerArray
                // exactly.
                String value = ((TextView)view).getText().toString();
                ItemListFragment currentPlayer = getPlayer();
                switch (value) {
                    case "Switch Player":
                        // The new player is stored before updatePlayer so that the new one gets
                        // placed. The previous fragment is then given it through handOverTo.
                        ItemListFragment nextPlayer = currentPlayer.getNextFragment();
                        setPlayer(nextPlayer);
                        updatePlayer();
                        currentPlayer.handOverTo(nextPlayer);
                        break;

                    case "Shutdown Kodi":
                        PlayerCommands.shutdownKodi();
                        break;

                    case "Clear Queue":
                        // Clearing the queue is left to whichever player is current.
                        currentPlayer.clearQueue();
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        tabLinearLayout = root.findViewById(R.id.tabLinearLayout);

        TabLayout tabLayout = root.findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 selects a new KodiFragment and any other tab a new YouTubeFragment. Unlike
                // the spinner's switch entry, the old player gets no handOverTo call.
                if (tab.getPosition() == 0) {
                    setPlayer(new KodiFragment());
                } else {
                    setPlayer(new YouTubeFragment());
                }

                updatePlayer();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ImageButton tabCollapseButton = root.findViewById(R.id.tabCollapseButton);
        tabCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a MenuActivity host can collapse the sheet; with any other host the button
                // does nothing.
                if (getActivity() instanceof MenuActivity) {
                    ((MenuActivity) getActivity()).setBottomSheetExpanded(false);
                }
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Runs once the view exists, because list_fragment_frame is part of the inflated layout.
        transaction.replace(R.id.list_fragment_frame, listFragment);
        transaction.commit();
    }

    @Override
    public void onItemsLoaded(List<Video> items) {

        // Null until onCreateView has run, so an update that arrives earlier is skipped. The text
        // is in the same format as in onCreateView, e.g. "Videos: 3, Total Duration: " followed by
        // formatDuration's output.
        if (playlistInfoView != null) {
            String duration = VideoQueue.formatDuration(VideoQueue.getTotalDuration());
            playlistInfoView.setText(String.format(Locale.ENGLISH, "Videos: %d, Total Duration: %s", VideoQueue.getQueue().size(), duration));
        }
    }
}
