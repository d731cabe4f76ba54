/*
 * Converts dp values to pixel sizes using the display density of the given context.
 */
package com.example.changevoice.util2;

import android.content.Context;

public final class DensityUtil {

    /**
     * Converts density-independent pixels to whole pixels, rounded to the nearest one.
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
