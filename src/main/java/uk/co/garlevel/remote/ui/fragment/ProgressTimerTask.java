/*
 * A timer tick for the progress display, run on the Timer's background thread. If the fragment no
 * longer has an activity it stops the fragment's timer; otherwise it hands the update to
 * ProgressUpdateRunnable on the UI thread.
 */
package uk.co.garlevel.remote.ui.fragment;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
    final ItemInfoCallback cb;
    final SeekBar seekBar;
    final TextView seekCurrentTimeText;


    ProgressTimerTask(ItemInfoCallback cb, SeekBar seekBar, TextView seekCurrentTimeText) {
        this.cb = cb;
        this.seekBar = seekBar;
        this.seekCurrentTimeText = seekCurrentTimeText;
    }

    @Override
    public void run() {
        if (this.cb.fragment.getActivity() == null) {
            // Stop updating
            this.cb.fragment.progressTimer.cancel();
            this.cb.fragment.progressTimer.purge();
            return;
        }
        // Views must change on the UI thread, so each tick posts one runnable.
        this.cb.fragment.getActivity().runOnUiThread(new ProgressUpdateRunnable(this));
    }


}
