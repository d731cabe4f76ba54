/*
 * Click handler for the dialog's disagree button, following the same order as AgreeListener: first
 * the listener is told, then the dialog closes.
 */
package com.example.changevoice.util2;

import android.view.View;

public final class DisagreeListener implements View.OnClickListener {
    /**
     * Set once by the constructor and shared by every click on the view.
     */
    final PermissionDialog permissionDialog;
    final PermissionDialog.Listener listener;

    public DisagreeListener(final PermissionDialog permissionDialog, final PermissionDialog.Listener listener) {
        this.permissionDialog = permissionDialog;
        this.listener = listener;
    }

    @Override
    public final void onClick(final View view) {
        // The cancel callback runs first, then the dialog closes. If onCancel throws, the dismiss
        // is skipped.
        this.listener.onCancel();
        this.permissionDialog.dismissDialog();
    }
}
