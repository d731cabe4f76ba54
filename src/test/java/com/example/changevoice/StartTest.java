/*
 * Starts the app as the system launcher would, from the launch intent declared for its package,
 * and checks the first screen and the start-up work of the application class. The second test
 * calls onCreate on the same Application twice, once before and once after the agree flag is
 * written, to show that statistics start only after agreement. TestApp.freshProcess clears
 * singletons first, so an earlier test cannot leave StatisticsManager already created.
 */
package com.example.changevoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.changevoice.activity.MainActivity;
import com.galtenor.staticslio.StatisticsManager;
import com.qwert.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherEntryOpensMainScreenWithPrivacyDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VoiceApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the launch intent instead of being named, so the test
        // fails if the entry point moves.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(MainActivity.class, launcher);
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        RecyclerView tiles = activity.findViewById(R.id.recycle_sound);
        // A measure and layout pass makes the RecyclerView create and bind its tiles as it would
        // on a real screen.
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1000, 2000);
        // The sound list is expected to offer five effects.
        assertEquals(5, tiles.getAdapter().getItemCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The privacy dialog shows on this start because no agree flag is set.
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.permission_privacy_tv);
        assertTrue(text.getText().toString().contains("《用户协议》"));

        // Recreated before an answer (as on rotation), the new screen asks, and its answer closes it.
        Activity recreated = controller.recreate().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void agreedStartCreatesClientIdAndStartsStatistics() throws Exception {
        TestApp.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the client id predictable for the prefix check at the end.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.onCreate();
        // Without agreement, onCreate creates no StatisticsManager.
        assertNull(StatisticsManager.getInstance(null));
        app.getSharedPreferences("app_info", 0).edit().putBoolean("agree", true).commit();
        app.onCreate();
        assertNotNull(StatisticsManager.getInstance(null));
        // The stored id is expected to begin with a prefix fixed by the ANDROID_ID put above.
        assertTrue(app.getSharedPreferences("hello", 0).getString("statistics_cqid", "").startsWith("97749c"));
    }
}
