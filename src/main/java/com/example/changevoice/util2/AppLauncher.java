package com.example.changevoice.util2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.qwert.cn.R;

public final class AppLauncher {

    /**
     * Starts the named activity as a launcher entry. If it is not found, a toast is shown instead.
     */
    public static void launchApp(final Context context, final String packageName, final String className) {
        try {
            final Intent intent = new Intent("android.intent.action.MAIN");
            final ComponentName comp = new ComponentName(packageName, className);
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(comp);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Only ActivityNotFoundException is caught here. Other failures from startActivity
            // still propagate to the caller.
            ToastUtil.showToast(context.getResources().getString(R.string.no_install_app), context);
        }
    }
}
