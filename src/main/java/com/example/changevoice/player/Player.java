package com.example.changevoice.player;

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

/**
 * Plays a 16 kHz mono 16-bit PCM file through a streaming AudioTrack. Progress goes to a Handler:
 * message 0 carries the current Progress, message 1 the final one. play() blocks its caller until
 * the whole file is written.
 */
public final class Player
        implements AudioTrack.OnPlaybackPositionUpdateListener, Visualizer.OnDataCaptureListener {
    /**
     * A copy-on-write list, so SoundData can remove entries while it iterates over them.
     */
    public static final List<Player> activePlayers =
            new CopyOnWriteArrayList<Player>();
    public AudioTrack audioTrack;
    public boolean playing = false;
    public Handler handler;
    public long startTime = 0L;
    public byte[] waveData;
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
     * Fires at the marker set in play() and reports position equal to duration, unless playback
     * was paused.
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
                // Frames played converted to milliseconds: 32000 frames at 16000 Hz gives 2000 ms.
                position = (int) (audioTrack.getPlaybackHeadPosition() * 1000L / audioTrack
                        .getPlaybackRate());
            } catch (Exception e) {
                Log.e("Player", "run: " + e.getLocalizedMessage());
            }
            // Progress is sent only while the track reports PLAYSTATE_PLAYING (3).
            if (handler != null && playing && audioTrack != null && audioTrack
                    .getPlayState() == 3) {
                handler.removeMessages(0);
                Message obtainMessage = handler.obtainMessage(0);
                obtainMessage.obj = new Progress(position, duration);
                handler.sendMessage(obtainMessage);
                Log.v("Player", "play:  current " + position);
                return;
            }
            return;
        }
        Log.e("Player", "updateProgress: handler==null");
    }

    public void onFftDataCapture(Visualizer visualizer, byte[] bArr, int i) {
    }

    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bArr, int i) {
        Log.v("Player", "onWaveFormDataCapture: " + bArr.length);
        waveData = bArr;
    }

    public void pause() {
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    public void play(String str, long j, Handler handler2) {
        int i = 0;
        LogUtil.infoWithTag("Player", "play  filePaht=" + str);
        activePlayers.add(this);
        duration = (int) j;
        handler = handler2;
        // 16000 Hz, CHANNEL_OUT_MONO (4) and ENCODING_PCM_16BIT (2) make 32000 bytes per second.
        bufferSize = AudioTrack.getMinBufferSize(16000, 4, 2);
        if (audioTrack == null) {
            // STREAM_MUSIC (3) in MODE_STREAM (1); a track this player already owns is reused.
            audioTrack = new AudioTrack(3, 16000, 4, 2, bufferSize, 1);
        }
        audioTrack.setPlaybackPositionUpdateListener(this);
        File file = new File(str);
        try {
            // File length minus 42 bytes at 32000 bytes per second: 160042 bytes gives 5000 ms. It
            // is used only when the caller passed no positive duration.
            i = (int) (((file.length() - 42) * 1000) / 32000);
            if (j <= 0 && i > 0) {
                duration = i;
            }
        } catch (Exception e) {
            Log.e("Player", "play: 1 " + e.getLocalizedMessage() + "\t" + str +
                    " is delete");
            return;
        }
        Log.v("Player", "duration: " + i + "\t" + duration);
        if (audioTrack == null) {
            Log.v("Player", "play: audioTrack==null");
            return;
        }
        // Locks on the track, the same monitor SoundData holds while releasing it.
        synchronized (audioTrack) {
            if (audioTrack == null) {
                Log.v("Player", "play: audioTrack==null");
                return;
            }
            // The marker is in frames, 16 per millisecond: 5000 ms gives 80000.
            audioTrack.setNotificationMarkerPosition((int) ((duration * 16000L) / 1000));
            // A periodic callback every 4000 frames, which is every 250 ms at 16 kHz.
            audioTrack.setPositionNotificationPeriod(4000);
            audioTrack.play();
            playing = true;
            startTime = System.currentTimeMillis();
            try {
                dataStream = new DataInputStream(new FileInputStream(str));
                byte[] bArr = new byte[bufferSize];
                // Reading continues while the file exists and has bytes available. Chunks read
                // after playing turns false are discarded, not written.
                while (file.isFile() && dataStream.available() > 0) {
                    int read = dataStream.read(bArr);
                    if (!(read == -3 || read == -2 || read == 0 || read == -1 || !playing)) {
                        audioTrack.write(bArr, 0, read);
                    }
                }
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception e2) {
                    Log.e("Player", "play:  finally" + e2.getLocalizedMessage());
                }
            } catch (Exception e3) {
                Log.e("Player", "play: DataInputStream " + e3.getLocalizedMessage());
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception e4) {
                    Log.e("Player", "play:  finally" + e4.getLocalizedMessage());
                }
            } catch (Throwable th) {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception e5) {
                    Log.e("Player", "play:  finally" + e5.getLocalizedMessage());
                }
                throw th;
            }
        }
    }
}
