/*
 * Counts recording seconds on a VoiceRecorder and, near the limit, drives its vibrator and its
 * stop. Each run adds one to recorder.seconds on the timer thread, then posts work to the UI
 * thread through the recorder's context. The recorder's seconds, callback, context and vibrator
 * are shared by both threads. The task never cancels itself, because stopRecording on the UI
 * thread ends it.
 */
package com.example.changevoice.audio;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Timer tick that adds one to seconds. context must be an Activity, or the casts throw
 * ClassCastException.
 */
public final class DurationTimerTask extends TimerTask {
    /**
     * The recorder whose counter, context and vibrator every tick reads and writes; it is fixed at
     * construction.
     */
    final VoiceRecorder recorder;

    public DurationTimerTask(final VoiceRecorder recorder) {
        super();
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        // Incremented on the timer thread and read on the UI thread.
        this.recorder.seconds += 1L;
        if (this.recorder.callback != null) {
            ((Activity) this.recorder.context).runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (DurationTimerTask.this.recorder.seconds >= 30L) {
                        VoiceRecorder.RecordCallback callback = DurationTimerTask.this.recorder.callback;
                        return;
                    }
                    VoiceRecorder.RecordCallback callback = DurationTimerTask.this.recorder.callback;
                }
            });
        }
        // Vibrate during the last seconds, stop automatically after 31 seconds
        if (this.recorder.seconds > 25L) {
            // Ticks 26 to 30 each give a 100 ms vibration. From tick 31 on, stopRecording runs
            // instead.
            if (this.recorder.seconds >= 31L) {
                ((Activity) this.recorder.context).runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Runs on the UI thread. stopRecording itself cancels the timer and the
                        // task.
                        DurationTimerTask.this.recorder.stopRecording();
                    }
                });
            } else {
                ((Activity) this.recorder.context).runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Cancelling first stops any vibration still running, so each tick starts
                        // its own full 100 ms buzz.
                        DurationTimerTask.this.recorder.vibrator.cancel();
                        DurationTimerTask.this.recorder.vibrator.vibrate(100L);
                    }
                });
            }
        }
    }
}
