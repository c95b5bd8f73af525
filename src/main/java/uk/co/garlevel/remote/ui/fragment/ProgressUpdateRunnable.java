/*
 * Runs on the UI thread once per timer tick, moving the seek bar forward one unit and refreshing
 * the current-time label.
 */
package uk.co.garlevel.remote.ui.fragment;

import app.youtube.task.VideoQueue;

class ProgressUpdateRunnable implements Runnable {

    final ProgressTimerTask task;

    ProgressUpdateRunnable(ProgressTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Reaching the max that ItemInfoCallback set (duration + 1) cancels the timer. This tick
        // still runs the increment below, which SeekBar clamps at the max.
        if (this.task.seekBar.getProgress() >= this.task.seekBar.getMax()) {
            // Stop updating
            this.task.cb.fragment.progressTimer.cancel();
            this.task.cb.fragment.progressTimer.purge();
        }
        // Only increase time
        this.task.seekBar.setProgress(this.task.seekBar.getProgress() + 1);
        this.task.seekCurrentTimeText.setText(VideoQueue.formatDuration(this.task.seekBar.getProgress()));
    }


}
