/*
 * Shows a short toast with the given message in the given context.
 */
package com.example.changevoice.util2;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
