/*
 * Helpers shared by the tests. freshProcess and start give each test the state of a new process
 * with the app launched, tone and recordTake feed the fake microphone, and waitPlayed and
 * crossingsPerSecond read back and measure what the speaker played. All audio here is 16 kHz mono
 * 16-bit little-endian PCM, and the sample arithmetic in tone and crossingsPerSecond depends on
 * that format.
 */
package com.example.changevoice;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.example.changevoice.audio.VoiceRecorder;
import com.example.changevoice.data.SoundData;
import com.example.changevoice.util2.StoragePaths;
import com.example.changevoice.host.Phone;
import com.example.changevoice.util2.PermissionDialog;
import com.galtenor.staticslio.DataManager;
import com.galtenor.staticslio.StatisticsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Starts the app on the host's phone as a user does, and reads what it shows and plays. */
public final class TestApp {

    /**
     * Robolectric keeps the app's classes loaded from test to test; a real start of the app begins
     * with none of their singletons.
     */
    public static void freshProcess() throws Exception {
        // The recorder's timer is cancelled before the instance is dropped, so a timer from an
        // earlier test stops ticking.
        VoiceRecorder recorder = (VoiceRecorder) staticField(VoiceRecorder.class, "instance").get(null);
        if (recorder != null) {
            recorder.cancelTimer();
        }
        staticField(VoiceRecorder.class, "instance").set(null, null);
        staticField(StatisticsManager.class, "instance").set(null, null);
        staticField(DataManager.class, "instance").set(null, null);
        PermissionDialog.instance = null;
        // StoragePaths gets the external storage path with a trailing separator, while the root in
        // SoundData is cleared to null.
        staticField(StoragePaths.class, "rootDir").set(null,
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
        staticField(SoundData.class, "rootDir").set(null, null);
    }

    /**
     * Opens private static fields by reflection. It throws NoSuchFieldException if a field is
     * renamed.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A phone with the app started from its launcher; agreed: the privacy terms were agreed before. */
    public static Phone start(boolean agreed) throws Exception {
        // Singletons are cleared before the Phone is built, so the new launch starts from nothing.
        freshProcess();
        Phone phone = new Phone();
        if (agreed) {
            // The flag is committed before launch, since the app reads it while starting.
            phone.app.getSharedPreferences("app_info", 0).edit().putBoolean("agree", true).commit();
        }
        phone.launch();
        return phone;
    }

    /** A tone of this frequency, 16 kHz mono 16-bit PCM. */
    public static byte[] tone(double hz, int ms) {
        // At 16000 samples a second and 2 bytes each, a millisecond takes 32 bytes. For example,
        // 1500 ms gives 24000 samples in 48000 bytes. An amplitude of 8000 stays well inside the
        // short range.
        ByteBuffer pcm = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < ms * 16; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000)));
        }
        return pcm.array();
    }

    /** Records a take of a 440 Hz tone from the main screen, permissions allowed; it then plays. */
    public static void recordTake(Phone phone, int ms) {
        // The mic gets one second more tone than the take needs, so it does not run dry before the
        // second tap stops recording.
        phone.mic(tone(440, ms + 1000));
        phone.tap("iv_record");
        // The first record tap asks for permissions, which are answered here before the recording
        // runs.
        phone.answerPermissions(true);
        phone.waitMs(ms);
        phone.tap("iv_record");
        // Stopping plays the take, so this waits for playback to end and discards the sound.
        waitPlayed(phone);
    }

    /** Waits until the speaker has had something and has played all of it; returns what it played. */
    public static byte[] waitPlayed(Phone phone) {
        // Polls every 100 ms, at most 100 times or about 10 seconds. It stops once the speaker
        // holds data, its size has not changed since the last poll, and the phone reports playback
        // done. On timeout it returns whatever has arrived.
        int last = -1;
        for (int i = 0; i < 100; i++) {
            phone.waitMs(100);
            int size = phone.speaker.size();
            if (size > 0 && size == last && phone.speakerDone()) {
                break;
            }
            last = size;
        }
        // Copy and reset happen under the speaker's lock, so a writer holding the same lock cannot
        // add bytes between them. The reset leaves the next call only new sound.
        synchronized (phone.speaker) {
            byte[] played = phone.speaker.toByteArray();
            phone.speaker.reset();
            return played;
        }
    }

    /** Sign changes a second: twice the frequency of a pure tone. */
    public static double crossingsPerSecond(byte[] pcm) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int crossings = 0;
        // Needs at least one sample: an empty array throws BufferUnderflowException here.
        short previous = samples.getShort();
        while (samples.remaining() >= 2) {
            short sample = samples.getShort();
            if ((previous < 0) != (sample < 0)) {
                crossings++;
            }
            previous = sample;
        }
        // Divides by the sample count, not the byte count. One second of 440 Hz has 16000 samples
        // and about 880 sign changes, which gives 880.
        return crossings * 16000.0 / (pcm.length / 2);
    }

    public static String text(Phone phone, String id) {
        View view = phone.find(phone.topWindow(), id);
        // A missing view is null and fails the instanceof check, so the message names the id.
        assertTrue("no " + id + " on screen", view instanceof TextView);
        return ((TextView) view).getText().toString();
    }
}
