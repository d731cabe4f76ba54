/*
 * Records the fake microphone's 440 Hz tone through the main screen and checks what the recorder
 * saves, what the speaker plays for each effect, and how the record, play and back controls
 * respond. Pitch is judged with crossingsPerSecond, where the unchanged tone reads about 880, and
 * speed is judged by the byte length of what was played. Tests reach into public fields of
 * VoiceRecorder to check or shorten a recording, always after a record tap has created it.
 */
package com.example.changevoice;

import static com.example.changevoice.TestApp.crossingsPerSecond;
import static com.example.changevoice.TestApp.recordTake;
import static com.example.changevoice.TestApp.text;
import static com.example.changevoice.TestApp.waitPlayed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;

import com.example.changevoice.audio.VoiceRecorder;
import com.example.changevoice.host.Phone;
import com.example.changevoice.player.Player;
import com.qwert.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private static File take() {
        // The recorder is expected to write the raw take to this file under external storage.
        return new File(Environment.getExternalStorageDirectory(), "magic/voice/magic.pcm");
    }

    private static boolean shown(Phone phone, String id) {
        View view = phone.find(phone.topWindow(), id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void recordThenStopPlaysTheTake() throws Exception {
        Phone phone = TestApp.start(true);
        phone.mic(TestApp.tone(440, 3000));
        phone.tap("iv_record");
        phone.answerPermissions(true);
        // While recording, the button label switches to its stop text.
        assertEquals("结束录音", text(phone, "tv_record"));
        phone.waitMs(1500);
        // After 1.5 s the timer shows whole seconds only, so it reads 00:01.
        assertEquals("00:01", text(phone, "tv_time"));
        phone.tap("iv_record");
        byte[] played = waitPlayed(phone);
        assertEquals("重新录音", text(phone, "tv_record"));
        assertTrue(shown(phone, "iv_play_pause"));
        byte[] recorded = Files.readAllBytes(take().toPath());
        // At least one second of 16 kHz 16-bit audio, 32000 bytes, must have been saved.
        assertTrue(recorded.length >= 32000);
        // The first half second played, 16000 bytes, must equal the saved take byte for byte, so
        // no effect was applied.
        assertArrayEquals(Arrays.copyOf(recorded, 16000), Arrays.copyOf(played, 16000));
        // 880 crossings a second, give or take 20, is the 440 Hz tone unchanged.
        assertEquals(880, crossingsPerSecond(Arrays.copyOf(played, 16000)), 20);
    }

    @Test
    public void shortTakeRefusedPermissionsAndTimeLimit() throws Exception {
        Phone phone = TestApp.start(true);
        phone.tap("iv_record");
        phone.answerPermissions(false);
        // Refused once, the app explains why it asks; 取消 ends with the refusal.
        assertEquals("需要以下权限才能正常使用", text(phone, "messageText"));
        phone.tap("取消");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您拒绝了以下权限："));
        // The refusal toast lists the refused permission names.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("android.permission.RECORD_AUDIO"));

        phone.tap("iv_record");
        phone.answerPermissions(true);
        phone.waitMs(300);
        phone.tap("iv_record");
        phone.waitMs(300);
        // A 300 ms take is refused as too short, and no play button appears.
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(phone, "iv_play_pause"));

        // A take that goes on stops by itself after its 31st second.
        phone.tap("iv_record");
        phone.waitMs(200);
        // Jumping the seconds counter to 29 lets the 2300 ms wait cross the limit without
        // recording for half a minute.
        VoiceRecorder.getInstance(null).seconds = 29;
        phone.waitMs(2300);
        assertFalse(VoiceRecorder.getInstance(null).recording);
        Vibrator vibrator = (Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE);
        // Reaching the limit vibrates for 100 ms and switches the record icon to again_record.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals(R.drawable.again_record,
                shadowOf(((android.widget.ImageView) phone.find(phone.topWindow(), "iv_record")).getDrawable()).getCreatedFromResId());
        assertTrue(shown(phone, "iv_play_pause"));
    }

    @Test
    public void effectsRenderTheTakeAsTheySay() throws Exception {
        Phone phone = TestApp.start(true);
        phone.tap("萝莉");
        assertEquals("请先录音", ShadowToast.getTextOfLatestToast());
        recordTake(phone, 2000);

        phone.tap("萝莉");
        byte[] girl = waitPlayed(phone);
        phone.tap("大叔");
        byte[] uncle = waitPlayed(phone);
        phone.tap("加速");
        byte[] fast = waitPlayed(phone);
        phone.tap("慢速");
        byte[] slow = waitPlayed(phone);
        assertTrue(crossingsPerSecond(girl) > 1.3 * 880);
        // Pitch effects move the count above 1144 or below 704 crossings a second, against the
        // tone's 880.
        assertTrue(crossingsPerSecond(uncle) < 0.8 * 880);
        // Speed effects keep the pitch within 60 of 880 but change the length: fast must come in
        // under 0.8 and slow over 1.4 times the length of the girl rendering.
        assertEquals(880, crossingsPerSecond(fast), 60);
        assertEquals(880, crossingsPerSecond(slow), 60);
        assertTrue(fast.length < 0.8 * girl.length);
        assertTrue(slow.length > 1.4 * girl.length);

        int marked = 0;
        android.view.ViewGroup tiles = (android.view.ViewGroup) phone.find(phone.topWindow(), "recycle_sound");
        // Rows bound again, as after scrolling, keep the pick.
        ((androidx.recyclerview.widget.RecyclerView) tiles).getAdapter().notifyDataSetChanged();
        phone.waitMs(50);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (tiles.getChildAt(i).findViewById(R.id.iv_select).getVisibility() == View.VISIBLE) {
                marked++;
                assertEquals("慢速", ((android.widget.TextView) tiles.getChildAt(i).findViewById(R.id.tv_sound_name)).getText());
            }
        }
        // Exactly one tile carries the mark, the one tapped last.
        assertEquals(1, marked);
    }

    @Test
    public void playPauseToggleAndRerecord() throws Exception {
        Phone phone = TestApp.start(true);
        recordTake(phone, 1500);
        phone.tap("大叔");
        waitPlayed(phone);

        android.widget.ImageView play = (android.widget.ImageView) phone.find(phone.topWindow(), "iv_play_pause");
        // The button shows the play icon while idle and the pause icon while playing.
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        phone.tap("iv_play_pause");
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        phone.waitMs(600);
        // The bar follows what the speaker has played, and holds while paused.
        android.widget.ProgressBar bar = (android.widget.ProgressBar) phone.find(phone.topWindow(), "progress_bar");
        // After 600 ms of playback the bar must be partway, strictly between 0 and 100.
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() > 0 && bar.getProgress() < 100);
        phone.tap("iv_play_pause");
        int paused = bar.getProgress();
        phone.waitMs(400);
        assertEquals(paused, bar.getProgress());
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Pausing must leave no player in the playing state.
        for (Player player : Player.activePlayers) {
            assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, player.audioTrack.getPlayState());
        }
        phone.tap("iv_play_pause");
        // Resuming plays the rest of the uncle voice, still below 704 crossings.
        assertTrue(crossingsPerSecond(waitPlayed(phone)) < 0.8 * 880);

        // Re-recording drops the chosen effect and records again.
        phone.mic(TestApp.tone(440, 2000));
        phone.tap("iv_record");
        assertEquals("结束录音", text(phone, "tv_record"));
        phone.waitMs(200);
        phone.tap("萝莉");
        // Effects are refused while a recording runs.
        assertEquals("请先结束录音", ShadowToast.getTextOfLatestToast());
        phone.waitMs(1000);
        phone.tap("iv_record");
        byte[] played = waitPlayed(phone);
        // The new take plays unchanged, which shows the effect was dropped.
        assertEquals(880, crossingsPerSecond(Arrays.copyOf(played, 16000)), 20);
        phone.tap("tv_send_wechat");
        // Sending now asks for an effect again.
        assertEquals("请先选择变声类型", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWhileRecordingAsks() throws Exception {
        Phone phone = TestApp.start(true);
        phone.tap("iv_record");
        phone.answerPermissions(true);
        phone.waitMs(300);
        phone.back();
        // Back during a recording asks before leaving instead of closing.
        assertEquals("录音还没有结束，确定要退出吗？", text(phone, "content"));
        phone.tap("继续录音");
        assertFalse(phone.top().isFinishing());
        // Continuing keeps both the screen and the recording.
        assertTrue(VoiceRecorder.getInstance(null).recording);
        phone.back();
        assertNotNull(phone.find(phone.topWindow(), "go_out"));
        phone.tap("退出");
        // Leaving from the dialog closes the app and stops the recorder.
        assertTrue(phone.stack.isEmpty());
        assertFalse(VoiceRecorder.getInstance(null).recording);
    }
}
