/*
 * Watches the device's audio recordings while a client is bound and drives a shared SoundData from
 * them. Binding registers a RecordingCallback with the AudioManager and returns a LocalBinder,
 * through which the client reaches this instance and sets soundData. Unbinding removes the
 * callback. When a recording from the microphone source appears, the sound is processed and played
 * on a pool thread. When no recordings remain, it is released.
 */
package com.example.changevoice;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.example.changevoice.data.SoundData;
import com.example.changevoice.util2.LogUtil;
import com.example.changevoice.util2.ThreadPool;

import java.util.List;

public class AutoSendService extends Service {
    private final String TAG = "AutoSendService";
    /**
     * Set from outside through the binder, and may still be null when callbacks arrive, so each
     * read that calls into it checks for null first.
     */
    public SoundData soundData;
    private AudioManager audioManager;
    private RecordingCallback recordingCallback;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.infoWithTag(TAG, "onBind  ");
        // Registration is done here rather than in onCreate, so it lasts only while a client is
        // bound. onUnbind reuses these two fields and needs this call to have run first.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        recordingCallback = new RecordingCallback();
        audioManager.registerAudioRecordingCallback(recordingCallback, null);
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.infoWithTag(TAG, "onStartCommand  ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.infoWithTag(TAG, "onUnbind");
        audioManager.unregisterAudioRecordingCallback(recordingCallback);
        return super.onUnbind(intent);
    }

    public final class LocalBinder extends Binder {
        public AutoSendService getService() {
            return AutoSendService.this;
        }
    }

    /**
     * 录制回调
     * 执行操作主线程，耗时操作线程池
     */
    final class RecordingCallback extends AudioManager.AudioRecordingCallback {
        @Override
        public final void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            super.onRecordingConfigChanged(configs);
            // An empty list means no app is recording any more, and that is the cue to release the
            // sound.
            int size = configs.size();
            if (size == 0) {
                LogUtil.debugWithTag(TAG, "检测到录音结束，停止播放录制音频");
                if (soundData == null) {
                    return;
                }
                soundData.release();
                return;
            }
            for (int i = 0; i < size; i++) {
                // Only configurations whose client source is the microphone start playback. Other
                // sources are ignored.
                if (configs.get(i).getClientAudioSource() == MediaRecorder.AudioSource.MIC) {
                    LogUtil.debugWithTag(TAG, "检测到录音开始，开始播放录制音频" + ",soundData=" + soundData);
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Read again on the pool thread, where the field may differ from its
                            // value when the task was queued.
                            if (soundData == null) {
                                return;
                            }
                            soundData.processSound();
                            // Processing finishes before play starts, and both run on this pool
                            // thread. play receives a Handler bound to the main looper.
                            soundData.play(new Handler(getMainLooper()));
                        }
                    });
                }
            }
        }
    }

}
