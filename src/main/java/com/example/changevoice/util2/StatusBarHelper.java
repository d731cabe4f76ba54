/*
 * Helpers for laying content out under the status bar. One reads the bar's height from the system
 * dimension resource, and the other tells the activity's root view to inset itself.
 */
package com.example.changevoice.util2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class StatusBarHelper {

    /**
     * The system's status bar height in pixels, or 0 when the system names none.
     */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Lets the layout's root keep clear of the translucent status bar (KitKat).
     */
    public static void adjustRootView(Activity activity) {
        // The content frame's first child is the layout given to setContentView. With no child,
        // root is null and nothing changes.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        if (root instanceof ViewGroup) {
            // fitsSystemWindows pads the root by the system window insets, and clipToPadding keeps
            // children from drawing into that padding.
            root.setFitsSystemWindows(true);
            ((ViewGroup) root).setClipToPadding(true);
        }
    }
}
