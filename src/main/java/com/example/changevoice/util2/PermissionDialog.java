package com.example.changevoice.util2;

import android.app.Dialog;
import android.util.Log;

public final class PermissionDialog {
    public static PermissionDialog instance;
    public Dialog dialog;

    /**
     * The reference is cleared after a dismiss or a failure. A dialog that is not showing stays
     * referenced.
     */
    public final void dismissDialog() {
        try {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
                this.dialog = null;
            }
        } catch (Exception e) {
            Log.e("PermissionAndPrivacy", "dismissDialog()", e);
            this.dialog = null;
        }
    }

    public interface Listener {
        void onConfirm();

        void onCancel();
    }
}
