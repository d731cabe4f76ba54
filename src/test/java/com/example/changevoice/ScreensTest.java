/*
 * Drives the app's screens through the host Phone the way a user would, tapping views by id or by
 * visible text, and checks what each tap opens, stores, shows or starts. Every test begins with
 * TestApp.start, which clears singletons left by earlier tests, so the tests do not depend on one
 * another. start(false) shows the privacy dialog and start(true) skips it. Outside apps are
 * recorded as strings in phone.intents, and toasts are read from ShadowToast. The feedback test is
 * one long sequence in which each step relies on the state the previous one left, so its steps
 * cannot be reordered freely.
 */
package com.example.changevoice;

import static com.example.changevoice.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.example.changevoice.activity.FeedBackActivity;
import com.example.changevoice.activity.FloatSetActivity;
import com.example.changevoice.activity.FloatUseActivity;
import com.example.changevoice.activity.MainActivity;
import com.example.changevoice.activity.MyActivity;
import com.example.changevoice.activity.QQUseActivity;
import com.example.changevoice.activity.UseCourseActivity;
import com.example.changevoice.activity.WechatUseActivity;
import com.example.changevoice.host.Phone;
import com.galtenor.staticslio.StatisticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void firstStartPrivacyDialogLinksAndAgree() throws Exception {
        Phone phone = TestApp.start(false);
        // Installing a browser for the view action lets the two term links resolve, so they are
        // recorded in phone.intents instead of failing.
        phone.install("com.android.browser/.Browser", Intent.ACTION_VIEW);
        phone.tap("《用户协议》");
        phone.back();
        phone.tap("《隐私政策》");
        phone.back();
        // Both links are expected to end in the same view intent, so one tap on each gives a count
        // of 2.
        assertEquals(2, java.util.Collections.frequency(phone.intents, "android.intent.action.VIEW http://privacy.example/"));

        phone.tap("btn_agree_continue");
        assertTrue(phone.app.getSharedPreferences("app_info", 0).getBoolean("agree", false));
        // After agreeing, the dialog is gone and the window on top is the activity's own decor
        // view.
        assertTrue(phone.topWindow() == phone.top().getWindow().getDecorView());
        assertNotNull(StatisticsManager.getInstance(null));
        // Agreeing also starts statistics, which stores a client id of 20 characters in the hello
        // preferences.
        assertEquals(20, phone.app.getSharedPreferences("hello", 0).getString("statistics_cqid", "").length());

        // A later start shows no dialog.
        Phone later = TestApp.start(true);
        // find returns null when no view with that id is in the window.
        assertNull(later.find(later.topWindow(), "btn_agree_continue"));
    }

    @Test
    public void disagreeClosesTheApp() throws Exception {
        Phone phone = TestApp.start(false);
        phone.tap("btn_disagree");
        // An empty stack means the disagree answer finished every activity.
        assertTrue(phone.stack.isEmpty());
        // Disagreeing must leave the flag unset, so the next start asks again.
        assertFalse(phone.app.getSharedPreferences("app_info", 0).getBoolean("agree", false));
    }

    /**
     * Taps a row and checks which activity is now on top. title is null for screens whose heading
     * is not kept in tv_content, and then only the class is checked.
     */
    private static void opens(Phone phone, String row, Class<?> screen, String title) {
        phone.tap(row);
        assertEquals(screen, phone.top().getClass());
        if (title != null) {
            assertEquals(title, text(phone, "tv_content"));
        }
    }

    @Test
    public void guideMenuOpensEachGuideAndBackClosesEach() throws Exception {
        Phone phone = TestApp.start(true);
        opens(phone, "layout_user_course", UseCourseActivity.class, null);
        opens(phone, "rl_wechat", WechatUseActivity.class, "微信使用教程");
        // Guide screens are left by iv_back or by the system back, and both must return to
        // UseCourseActivity, since the next opens call taps a row on it.
        phone.tap("iv_back");
        opens(phone, "rl_qq", QQUseActivity.class, "QQ使用教程");
        phone.back();
        opens(phone, "tv_float_set", FloatSetActivity.class, "悬浮窗设置");
        phone.tap("iv_back");
        opens(phone, "tv_float_use", FloatUseActivity.class, "悬浮窗使用");
        phone.tap("iv_back");
        assertEquals(UseCourseActivity.class, phone.top().getClass());
        phone.tap("iv_back");
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void myScreenRowsPagesAndSwitch() throws Exception {
        Phone phone = TestApp.start(true);
        // The browser lets rl_privacy and rl_user start their view intents below.
        phone.install("com.android.browser/.Browser", Intent.ACTION_VIEW);
        opens(phone, "layout_my", MyActivity.class, "我的");
        opens(phone, "rl_teach", UseCourseActivity.class, null);
        phone.back();
        opens(phone, "tv_feedback", FeedBackActivity.class, "意见反馈");
        phone.back();
        opens(phone, "iv_feedback", FeedBackActivity.class, "意见反馈");
        phone.tap("iv_back");
        phone.tap("rl_privacy");
        phone.back();
        phone.tap("rl_user");
        phone.back();
        // Each of the two rows is expected to open the same page, giving two matching intents.
        assertEquals(2, java.util.Collections.frequency(phone.intents, "android.intent.action.VIEW http://policy.example/"));
        phone.tap("view_switch");
        // The switch reports its new state in a toast, and one tap is expected to turn it on.
        assertEquals("是否开启：true", ShadowToast.getTextOfLatestToast());
        phone.tap("iv_back");
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    /**
     * Writes a blank RGB PNG of the given size to a temporary file, which the picker and camera
     * answers below hand to the app.
     */
    private static File image(int width, int height) throws Exception {
        File file = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Reads the pixel width of the bitmap shown in iv_upload. The cast fails if the view holds
     * anything but a BitmapDrawable.
     */
    private static int shownWidth(Phone phone) {
        ImageView shown = (ImageView) phone.find(phone.topWindow(), "iv_upload");
        return ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void feedbackCountsTextAddsAndDeletesImagesAndSubmits() throws Exception {
        Phone phone = TestApp.start(true);
        phone.tap("layout_my");
        phone.tap("tv_feedback");
        phone.type("edit_content", "声音很好听");
        // Five characters were typed, so the counter reads 5.
        assertEquals("5", text(phone, "tv_current_num"));

        phone.tap("iv_upload");
        // Opening the picker popup dims the activity window to half alpha, and cancel must restore
        // it to 1.
        assertEquals(0.5f, phone.top().getWindow().getAttributes().alpha, 0);
        phone.tap("btn_pop_cancel");
        assertEquals(1f, phone.top().getWindow().getAttributes().alpha, 0);

        phone.tap("iv_upload");
        phone.tap("btn_pop_album");
        // The first refusal opens the app's explanation dialog instead of ending the request.
        phone.answerPermissions(false);
        // 我知道了 asks again; refused again, the request ends with the refusal.
        phone.tap("我知道了");
        phone.answerPermissions(false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您拒绝了以下权限："));
        phone.tap("iv_upload");
        phone.tap("btn_pop_album");
        // With storage allowed, the album choice goes straight to the system image picker.
        phone.answerPermissions(true);
        assertTrue(phone.intents.contains("android.intent.action.PICK content://media/external/images/media"));
        // A null answer is a cancelled pick: no image is added, so no delete button appears.
        phone.answerPicker(null);
        assertNull(phone.find(phone.topWindow(), "iv_delete"));
        phone.tap("iv_upload");
        phone.tap("btn_pop_album");
        phone.pick(image(200, 120));
        // The 200 by 120 image is expected to show at half its width, 100 pixels.
        assertEquals(100, shownWidth(phone));
        // The picked image takes no add action.
        ((View) phone.find(phone.topWindow(), "iv_upload").getParent()).performClick();
        // Alpha still at 1 shows that no popup opened.
        assertEquals(1f, phone.top().getWindow().getAttributes().alpha, 0);

        phone.tap("iv_delete");
        // Deleting removes the image and its delete button, leaving the empty add slot.
        assertNull(phone.find(phone.topWindow(), "iv_delete"));
        phone.tap("iv_upload");
        phone.tap("btn_pop_camera");
        // The album asked for storage alone; the camera asks for itself.
        assertTrue(phone.permissionPending());
        phone.answerPermissions(true);
        assertTrue(phone.intents.toString(), phone.intents.contains("android.media.action.IMAGE_CAPTURE"));
        // Recreated while the camera is in front, the screen still takes the photo.
        phone.recreate();
        phone.photo(image(300, 100));
        // The 300 by 100 photo is expected at 150 pixels, the same halving as the picked image.
        assertEquals(150, shownWidth(phone));

        phone.tap("submit");
        assertEquals("点击了提交", ShadowToast.getTextOfLatestToast());
        // Submitting toasts and closes feedback, returning to the screen that opened it.
        assertEquals(MyActivity.class, phone.top().getClass());
    }
}
