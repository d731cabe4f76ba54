/*
 * Turns a voice file into a 16000 Hz PCM rendering for a chosen effect type and plays it through
 * Player. prepareTestPcm must run first: it picks the storage directory, deletes earlier
 * renderings, and either points testPath at the source or fills it by decoding Silk or converting
 * AMR in mode 1. processSound then stops every active Player and, when mode is 2 or the source is
 * Silk, renders testPath into output<type>.pcm. It either streams the samples through SoundTouch
 * or hands both paths to SoundTouch.exportAudio and waits for the callback, then caches the
 * duration by path. While that rendering is still marked as saving, play re-posts itself on the
 * Handler every 250 ms.
 */
package com.example.changevoice.data;

import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.changevoice.audio.SilkConverter;
import com.example.changevoice.player.Player;
import com.galtenor.kxqp.voice.PcmConverter;
import com.galtenor.kxqp.voice.SoundCallback;
import com.galtenor.kxqp.voice.SoundTouch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

public final class SoundData {
    /**
     * Maps each rendered output path to its duration in milliseconds; deleteOldOutputs empties it,
     * and the finish callback and processSound fill it.
     */
    public static final HashMap<String, Long> durations = new HashMap<>(2);
    /**
     * Set once per process: later calls keep the first directory, even if the storage state
     * changes.
     */
    private static String rootDir;
    /**
     * Static, so a mode other than 1 repoints it at this instance's filePath for every instance.
     */
    private static String testPath;
    static String outputPath;
    private static String packageName;
    private static int retryCount = 0;
    private static int maxRetries = 0;
    public String filePath;
    /**
     * Effect type, which picks the output file name and, above 6, the exportAudio path instead of
     * streaming.
     */
    public int type = -1;
    /**
     * 1 means the source needs Silk or AMR conversion; any other value uses filePath as raw PCM,
     * and 2 also enables rendering in processSound.
     */
    public int mode = 1;
    String testOutputPath;
    String fileName;
    boolean verbose = false;
    long voiceLength;
    long fileSize;
    long connection;
    private long origFileSize;
    private boolean running;
    private int bufferSize = 1024 * 128;
    /**
     * True from the start of processSound until the finish callback or the 60 s timeout clears it;
     * play defers while it is set.
     */
    private boolean saving = false;
    private PlayTask playTask = new PlayTask();
    private ProgressTicker progressTicker = new ProgressTicker();
    private SoundTouch soundTouch = new SoundTouch();
    private int lastType = -1;
    private boolean seeking = false;
    private boolean stopped = false;
    private boolean finished = false;
    private Player player;
    private long duration;
    /**
     * Registered through SoundTouch.setCallback and also called directly by processSound; it
     * notifies on itself, the same monitor the exportAudio branch waits on.
     */
    private SoundCallback soundFinishListener = new SoundCallback() {
        @Override
        public final void onSoundFinish(int effect) {
            SoundData.this.saving = false;
            Log.v("dData", "onSoundFinish: " + effect);
            // Duration in ms from the file size: a 64042-byte file gives (64000 * 1000) / 32000 =
            // 2000, and a missing file has length 0, which gives -1.
            SoundData.this.duration = (new File(SoundData.this.testOutputPath).length() - 42) * 1000 / 32000;
            durations.put(SoundData.this.testOutputPath, SoundData.this.duration);
            Log.v("dData", "handleSound: duration   " + SoundData.this.duration);
            synchronized (this) {
                notify();
            }
        }
    };

    public final String toString() {
        return "SoundData{connection=" + this.connection + ", filePath='" + this.filePath + "', fileName='" + this.fileName + "', voiceLength=" + this.voiceLength + ", fileSize=" + this.fileSize + ", running=" + this.running + ", bufferSize=" + this.bufferSize + ", type=" + this.type + ", testOutPcm='" + this.testOutputPath + "'}";
    }

    /**
     * Returns true when testPath holds usable PCM: the source itself outside mode 1, a decoded
     * Silk file, or an AMR conversion that reported more than 0. It resets type to -1, so callers
     * set the effect after preparing.
     */
    public final boolean prepareTestPcm() {
        this.type = -1;
        if (TextUtils.isEmpty(rootDir)) {
            // If storage is not mounted, rootDir stays null, which leads to the app-private
            // fallback below.
            if (Environment.getExternalStorageState().equals("mounted")) {
                rootDir = Environment.getExternalStorageDirectory().toString() + "/.mvoice/";
            }
            if (rootDir == null) {
                Log.v("dData", "getAppRootDir: " + packageName);
                rootDir = "/data/data/" + packageName + "/.mvoice/";
            }
        }
        File file = new File(rootDir);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        outputPath = rootDir + "output.pcm";
        testPath = rootDir + "test.pcm";
        // Old renderings and cached durations must go before a new source, because processSound
        // reuses any output file whose cached duration is at least 1.
        deleteOldOutputs();
        // Removes the last conversion so that a failed one cannot leave stale PCM at testPath.
        new File(testPath).delete();
        boolean prepared = false;
        try {
            if (this.mode != 1) {
                testPath = this.filePath;
                prepared = true;
            } else if (SilkConverter.isSilkFile(this.filePath)) {
                SilkConverter.decodeSilkFile(this.filePath, testPath);
                prepared = true;
            } else if (SilkConverter.convertAmrFile(this.filePath, testPath) > 0) {
                prepared = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the raw source becomes testPath, but false is still returned.
            testPath = this.filePath;
            Log.e("dData", "initTestPcm: Format to identify failure");
        }
        return prepared;
    }

    /**
     * Deletes output-1.pcm through output39.pcm, and the same names with a trailing 2 such as
     * output5.pcm2, which covers types -1 to 39. It also empties the duration cache.
     */
    private static void deleteOldOutputs() {
        Log.v("dData", "initTestPcm: " + outputPath + "\t" + testPath);
        durations.clear();
        for (int i = -1; i < 40; i++) {
            String path = outputPath.replace(".pcm", i + ".pcm");
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.isFile()) {
                    file.delete();
                }
            }
            String secondPath = path + "2";
            if (!TextUtils.isEmpty(secondPath)) {
                File file2 = new File(secondPath);
                if (file2.isFile()) {
                    file2.delete();
                }
            }
        }
    }

    /**
     * Requires prepareTestPcm to have set outputPath and testPath. Being synchronized, renders of
     * one SoundData never overlap. Returns the rendered path, or null when mode is not 2 and the
     * source is not Silk.
     */
    public final synchronized String processSound() {
        InputStream fileInputStream;
        OutputStream fileOutputStream;
        this.saving = true;
        // PlayTask.run passes this field to play, so clearing it turns any retry already posted
        // into a no-op.
        this.playTask.handler = null;
        List<Player> activePlayers = Player.getActivePlayers();
        // Walks backward so that removing an entry does not shift the ones still to visit.
        for (int size = activePlayers.size() - 1; size >= 0; size--) {
            Player player = activePlayers.get(size);
            // Clearing playing stops Player.play from writing, and that write loop holds the
            // audioTrack monitor taken below, so the teardown waits until writing ends.
            player.playing = false;
            if (Player.activePlayers.contains(player)) {
                Player.activePlayers.remove(player);
            }
            if (player.audioTrack != null) {
                synchronized (player.audioTrack) {
                    if (player.audioTrack != null) {
                        // The listener is detached first so that no position callback reaches this
                        // player during teardown.
                        player.audioTrack.setPlaybackPositionUpdateListener(null);
                        // Pause, flush and stop run only on an initialized track; release runs
                        // either way.
                        if (player.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            try {
                                player.audioTrack.pause();
                                player.audioTrack.flush();
                                player.audioTrack.stop();
                            } catch (IllegalStateException e) {
                                Log.e("Player", "release: " + e.getLocalizedMessage());
                            }
                        }
                        player.audioTrack.release();
                        synchronized (player.audioTrack) {
                            player.handler = null;
                            player.audioTrack = null;
                        }
                    }
                }
            }
        }
        this.duration = 0;
        this.origFileSize = 0;
        this.lastType = this.type;
        // For type 3, .../output.pcm becomes .../output3.pcm, so each type keeps its own
        // rendering.
        this.testOutputPath = outputPath.replace(".pcm", this.type + ".pcm");
        this.origFileSize = new File(this.filePath).length();
        Log.v("dData", "handleSound: origFileSize " + this.origFileSize);
        if (this.mode == 2 || SilkConverter.isSilkFile(this.filePath)) {
            File file = new File(this.testOutputPath);
            // Renders again when the file is absent or its cached duration is under 1 ms;
            // otherwise the cached result is reused.
            if (!file.isFile() || durations.get(this.testOutputPath).longValue() < 1) {
                // A fresh SoundTouch for each render, because the previous one is deleted at the
                // end.
                this.soundTouch = new SoundTouch();
                SoundTouch.setCallback(this.soundFinishListener);
                File file2 = new File(testPath);
                // Types up to 6 are streamed through soundTouch here. Higher types are passed to
                // SoundTouch.exportAudio with both paths, and this thread waits for the callback.
                if (this.type <= 6) {
                    // Configures the handle for 16000 Hz input with this effect type.
                    this.soundTouch.setMode(this.soundTouch.handle, 16000, this.type);
                    fileInputStream = null;
                    fileOutputStream = null;
                    try {
                        fileInputStream = new FileInputStream(file2);
                        fileOutputStream = new FileOutputStream(file);
                        // Each pass reads up to 2048 bytes, which is 1024 samples.
                        byte[] buffer = new byte[2048];
                        while (true) {
                            int read = fileInputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // 16-bit little-endian PCM bytes to samples
                            short[] input = new short[read / 2];
                            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(input);
                            this.soundTouch.putSamples(this.soundTouch.handle, input, read / 2);
                            // Drains whatever output SoundTouch has ready after each input block;
                            // there may be none yet.
                            short[] samples = this.soundTouch.getSamples();
                            if (samples != null && samples.length > 0) {
                                fileOutputStream.write(PcmConverter.toBytes(samples));
                            }
                        }
                        // Flush releases the samples still buffered inside SoundTouch, and the
                        // loop drains them until none are left.
                        this.soundTouch.flush(this.soundTouch.handle);
                        while (true) {
                            short[] samples2 = this.soundTouch.getSamples();
                            if (samples2 == null || samples2.length <= 0) {
                                break;
                            }
                            fileOutputStream.write(PcmConverter.toBytes(samples2));
                        }
                        fileInputStream.close();
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (Exception closeError) {
                            closeError.printStackTrace();
                        }
                    } catch (Throwable th) {
                        try {
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (Exception closeError) {
                            closeError.printStackTrace();
                        }
                        throw th;
                    }
                    // Clears saving and records the duration, as the exportAudio callback does;
                    // the effect argument is only logged.
                    this.soundFinishListener.onSoundFinish(this.type - 6);
                } else {
                    // Completion is awaited through the callback registered above, which clears
                    // saving and notifies the listener.
                    SoundTouch.exportAudio(this.type, testPath, this.testOutputPath);
                    synchronized (this.soundFinishListener) {
                        try {
                            // Waits while saving, at most 60 s in all, so a callback that came
                            // first is not waited for. If it times out, saving is cleared here so
                            // play() is not deferred indefinitely.
                            long end = System.currentTimeMillis() + 60000;
                            while (this.saving && System.currentTimeMillis() < end) {
                                this.soundFinishListener.wait(Math.max(1, end - System.currentTimeMillis()));
                            }
                            if (this.saving) {
                                this.saving = false;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.e("dData", "handleSound: wait:" + e.getMessage());
                        }
                    }
                }
                // soundTouch is deleted and its handle field set to 0 after every render, on both
                // branches.
                this.soundTouch.deleteInstance(this.soundTouch.handle);
                this.soundTouch.handle = 0;
                // Recomputed from the file on both branches, overwriting what the callback stored.
                this.duration = (file.length() - 42) * 1000 / 32000;
                durations.put(this.testOutputPath, this.duration);
                Log.v("dData", "handleSound: duration   " + this.duration);
            } else {
                // The cached value; the callback below recomputes the same figure from the file
                // and clears saving so play can proceed.
                this.duration = durations.get(this.testOutputPath).longValue();
                this.soundFinishListener.onSoundFinish(this.type - 6);
            }
            return this.testOutputPath;
        } else {
            // Nothing is rendered, but the callback still clears saving and sets duration from
            // whatever file is at testOutputPath.
            this.soundFinishListener.onSoundFinish(this.type - 6);
            return null;
        }
    }

    /**
     * Only pauses the player's track; the Player and its AudioTrack stay allocated for reuse.
     */
    public final void release() {
        if (this.player != null) {
            this.player.pause();
        }
    }

    /**
     * A null handler is ignored. While saving is set, play re-posts itself through PlayTask every
     * 250 ms until the render finishes.
     */
    public final void play(Handler handler) {
        if (handler != null) {
            if (!this.saving) {
                // One Player per SoundData, created on the first play and reused after that.
                if (this.player == null) {
                    this.player = Player.create();
                }
                this.player.play(this.testOutputPath, this.duration, handler);
                return;
            }
            Log.v("dData", "play: saving ");
            this.playTask.handler = handler;
            handler.postDelayed(this.playTask, 250);
        }
    }

    /**
     * Retry runnable for play; processSound nulls its handler field to cancel pending retries.
     */
    final class PlayTask implements Runnable {
        Handler handler;

        public final void run() {
            SoundData.this.play(this.handler);
        }
    }

    /**
     * Reports the wall-clock time since startTime to handler: what 0 with the position every 250
     * ms until duration is reached, then a single what 1 carrying duration.
     */
    final class ProgressTicker implements Runnable {
        public byte[] data;
        public long duration;
        private Handler handler;
        private int position;
        private long startTime;

        public final void run() {
            if (this.handler != null) {
                this.position = (int) (System.currentTimeMillis() - this.startTime);
                if (this.position < this.duration) {
                    // Removing queued updates first leaves only the newest position pending.
                    this.handler.removeMessages(0);
                    Message message = this.handler.obtainMessage(0);
                    message.obj = new PcmChunk(this.position, this.data);
                    this.handler.sendMessage(message);
                    // Drops any run already scheduled, so exactly one tick stays queued.
                    this.handler.removeCallbacks(this);
                    this.handler.postDelayed(this, 250);
                    return;
                }
                Message finishMessage = this.handler.obtainMessage(1);
                this.handler.removeMessages(1);
                finishMessage.obj = new PcmChunk((int) this.duration, this.data);
                this.handler.sendMessage(finishMessage);
                Log.v("dData", "run: finish" + this.position);
            }
        }
    }
}
