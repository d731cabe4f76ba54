/*
 * Plays a 16000 Hz mono 16-bit PCM file through a streaming AudioTrack and reports progress to a
 * Handler as Progress payloads. It sends what 0 for position updates every 4000 frames and what 1
 * when the end marker is reached. play adds the instance to the shared activePlayers list, which
 * SoundData.processSound walks to stop and release tracks. play writes the whole file on the
 * calling thread while holding the track's monitor, so a release that synchronizes on the same
 * track waits until writing ends. Visualizer waveform captures are kept in waveData.
 */
package com.example.changevoice.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.changevoice.data.Progress;
import com.example.changevoice.util2.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Player
        implements AudioTrack.OnPlaybackPositionUpdateListener, Visualizer.OnDataCaptureListener {
    /**
     * Copy-on-write, so processSound can walk it while removing entries; play adds the instance on
     * each call.
     */
    public static final List<Player> activePlayers =
            new CopyOnWriteArrayList<Player>();
    /**
     * Public so that processSound can stop, release and null it under its own monitor.
     */
    public AudioTrack audioTrack;
    /**
     * Gates both the write loop and the progress callbacks; play sets it true, and processSound
     * clears it.
     */
    public boolean playing = false;
    public Handler handler;
    public long startTime = 0L;
    public byte[] waveData;
    /**
     * Total length in ms, used for the end marker and for progress payloads.
     */
    private int duration;
    private int bufferSize;
    private DataInputStream dataStream;

    private Player() {
    }

    public static List<Player> getActivePlayers() {
        return activePlayers;
    }

    public static Player create() {
        return new Player();
    }

    /**
     * Sends a final Progress(duration, duration), so the receiver sees the position equal to the
     * duration.
     */
    public void onMarkerReached(AudioTrack audioTrack) {
        if (!(handler == null || audioTrack == null)) {
            if (!playing) {
                Log.v("Player", "onMarkerReached: alreay pause play");
                return;
            }
            if (!(handler == null || !playing)) {
                Message message = handler.obtainMessage(1);
                handler.removeMessages(1);
                message.obj = new Progress(duration, duration);
                handler.sendMessage(message);
            }
            Log.v("Player", "play: finish current:" + duration);
            try {
                Log.v("Player", "onMarkerReached: " + (System.currentTimeMillis() -
                        startTime) + "\t" + audioTrack.getNotificationMarkerPosition());
            } catch (Exception e) {
                Log.e("Player", "onMarkerReached: " + e.getLocalizedMessage());
            }
        } else {
            Log.e("Player", "updateProgress: handler==null");
        }
    }

    /**
     * Fires every 4000 frames, which is 250 ms at 16000 Hz.
     */
    public void onPeriodicNotification(AudioTrack audioTrack) {
        Log.v("Player", "onPeriodicNotification: " + (System.currentTimeMillis() -
                startTime));
        if (!(handler == null || audioTrack == null)) {
            if (!playing) {
                Log.v("Player", "onMarkerReached: alreay pause play");
                return;
            }
            int position = 0;
            try {
                // Converts frames to ms: 8000 frames at 16000 Hz gives 500. If the call throws,
                // the position stays 0.
                position = (int) (audioTrack.getPlaybackHeadPosition() * 1000L / audioTrack
                        .getPlaybackRate());
            } catch (Exception e) {
                Log.e("Player", "run: " + e.getLocalizedMessage());
            }
            // Progress is sent only while the track is playing.
            if (handler != null && playing && audioTrack != null && audioTrack
                    .getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Only the newest position stays queued.
                handler.removeMessages(0);
                Message message = handler.obtainMessage(0);
                message.obj = new Progress(position, duration);
                handler.sendMessage(message);
                Log.v("Player", "play:  current " + position);
                return;
            }
            return;
        }
        Log.e("Player", "updateProgress: handler==null");
    }

    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
    }

    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        Log.v("Player", "onWaveFormDataCapture: " + waveform.length);
        waveData = waveform;
    }

    /**
     * Pauses the track but leaves playing set; the play-state check below keeps periodic progress
     * from being sent while paused.
     */
    public void pause() {
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    /**
     * Blocks until the file has been read through. A durationMs of 0 or less is replaced by the
     * size-based estimate; for example, 32042 bytes gives 1000 ms.
     */
    public void play(String path, long durationMs, Handler handler) {
        int fileDuration = 0;
        LogUtil.infoWithTag("Player", "play  filePaht=" + path);
        activePlayers.add(this);
        duration = (int) durationMs;
        this.handler = handler;
        // 16000 Hz mono 16-bit makes 32000 bytes per second.
        bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (audioTrack == null) {
            // A track this player already owns is reused.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }
        audioTrack.setPlaybackPositionUpdateListener(this);
        File file = new File(path);
        try {
            fileDuration = (int) (((file.length() - 42) * 1000) / 32000);
            if (durationMs <= 0 && fileDuration > 0) {
                duration = fileDuration;
            }
        } catch (Exception e) {
            Log.e("Player", "play: 1 " + e.getLocalizedMessage() + "\t" + path +
                    " is delete");
            return;
        }
        Log.v("Player", "duration: " + fileDuration + "\t" + duration);
        if (audioTrack == null) {
            Log.v("Player", "play: audioTrack==null");
            return;
        }
        synchronized (audioTrack) {
            if (audioTrack == null) {
                Log.v("Player", "play: audioTrack==null");
                return;
            }
            // The marker is in frames: 2000 ms becomes 2000 * 16000 / 1000 = 32000, the frame at
            // which onMarkerReached fires.
            audioTrack.setNotificationMarkerPosition((int) ((duration * 16000L) / 1000));
            audioTrack.setPositionNotificationPeriod(4000);
            audioTrack.play();
            // Set before writing, because the write loop and both callbacks check it.
            playing = true;
            startTime = System.currentTimeMillis();
            try {
                dataStream = new DataInputStream(new FileInputStream(path));
                byte[] buffer = new byte[bufferSize];
                // available() ends the loop once the stream is drained; after playing is cleared,
                // the remaining data is still read but no longer written.
                while (file.isFile() && dataStream.available() > 0) {
                    int read = dataStream.read(buffer);
                    if (!(read == -3 || read == -2 || read == 0 || read == -1 || !playing)) {
                        audioTrack.write(buffer, 0, read);
                    }
                }
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception e) {
                    Log.e("Player", "play:  finally" + e.getLocalizedMessage());
                }
            } catch (Exception e) {
                Log.e("Player", "play: DataInputStream " + e.getLocalizedMessage());
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception closeError) {
                    Log.e("Player", "play:  finally" + closeError.getLocalizedMessage());
                }
            } catch (Throwable th) {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception closeError) {
                    Log.e("Player", "play:  finally" + closeError.getLocalizedMessage());
                }
                throw th;
            }
        }
    }
}
