/*
 * Checks the send buttons on the main screen. They refuse while no take or no effect exists, then
 * either show a tutorial or launch the target app and bind AutoSendService. ready builds the
 * shared state through the same taps a user makes, and it clears phone.intents so each test sees
 * only the intents its own taps cause. While the service is bound, it is checked by faking another
 * app recording and measuring the pitch of what the speaker plays.
 */
package com.example.changevoice;

import static com.example.changevoice.TestApp.recordTake;
import static com.example.changevoice.TestApp.text;
import static com.example.changevoice.TestApp.waitPlayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.example.changevoice.host.Phone;
import com.example.changevoice.player.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Launcher components the phone can install. An intent string equal to one of them means that
     * app was started.
     */
    private static final String WECHAT = "com.tencent.mm/.ui.LauncherUI";
    private static final String QQ = "com.tencent.mobileqq/.activity.SplashActivity";

    /** The app started, a take recorded and 萝莉 chosen; WeChat installed when asked. */
    private static Phone ready(boolean wechat) throws Exception {
        Phone phone = TestApp.start(true);
        if (wechat) {
            phone.install(WECHAT, null);
        }
        // Tapped before any take exists, the send is refused with a toast.
        phone.tap("tv_send_wechat");
        assertEquals("请先录音", ShadowToast.getTextOfLatestToast());
        recordTake(phone, 1500);
        // With a take but no effect, sending is refused again.
        phone.tap("tv_send_other");
        assertEquals("请先选择变声类型", ShadowToast.getTextOfLatestToast());
        phone.tap("萝莉");
        // Choosing an effect plays it. Waiting drains the speaker so that later reads hold only
        // new sound.
        waitPlayed(phone);
        phone.intents.clear();
        return phone;
    }

    @Test
    public void sendToWechatShowsTutorialThenLaunchesWechatAndBindsService() throws Exception {
        Phone phone = ready(true);
        phone.tap("tv_send_wechat");
        assertEquals("使用教程", text(phone, "title"));
        phone.tap("我明白了");
        assertTrue(phone.intents.contains(WECHAT));
        assertTrue(phone.intents.contains("bind AutoSendService"));

        // While bound, another app recording from the microphone gets the chosen voice played.
        phone.otherAppRecording(true);
        byte[] played = waitPlayed(phone);
        // The take is a 440 Hz tone, 880 crossings a second. The girl voice must raise that past
        // 1.3 times, to above 1144.
        assertTrue(TestApp.crossingsPerSecond(played) > 1.3 * 880);
        phone.otherAppRecording(false);
        // Once the other app stops recording, no player may still be playing.
        for (Player player : Player.activePlayers) {
            assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, player.audioTrack.getPlayState());
        }
        // Coming back to the app unbinds it.
        phone.back();
        assertTrue(phone.intents.contains("unbind AutoSendService"));
    }

    @Test
    public void dontRemindSkipsTutorialAndMissingWechatToasts() throws Exception {
        Phone phone = ready(false);
        phone.tap("tv_send_wechat");
        phone.tap("不再提醒");
        // The choice is kept in the share_date preferences, so later sends skip the tutorial.
        assertTrue(phone.app.getSharedPreferences("share_date", 0).getBoolean("nohint", false));
        assertFalse(phone.intents.contains(WECHAT));
        phone.tap("tv_send_wechat");
        // With the app not installed, the send only toasts.
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());
        phone.install(WECHAT, null);
        phone.tap("tv_send_wechat");
        assertTrue(phone.intents.contains(WECHAT));
    }

    @Test
    public void sendToOtherOffersQqAndWechat() throws Exception {
        Phone phone = ready(true);
        phone.install(QQ, null);
        phone.tap("tv_send_other");
        phone.tap("iv_qq");
        assertTrue(phone.intents.contains(QQ));
        assertTrue(phone.intents.contains("bind AutoSendService"));
        // Back returns to the app, which unbinds the service before the second send.
        phone.back();
        phone.tap("tv_send_other");
        phone.tap("iv_wechat");
        assertTrue(phone.intents.contains(WECHAT));
        // Bound anew for the second send, the service plays the voice again.
        phone.otherAppRecording(true);
        assertTrue(TestApp.crossingsPerSecond(waitPlayed(phone)) > 1.3 * 880);
    }
}
