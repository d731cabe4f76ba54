/*
 * Click handler for the dialog's agree button, tying one PermissionDialog to the Listener it
 * reports to.
 */
package com.example.changevoice.util2;

import android.view.View;

public final class AgreeListener implements View.OnClickListener {
    /**
     * Both references are set once; a null listener makes every click throw NullPointerException
     * before the dismiss.
     */
    final PermissionDialog permissionDialog;
    final PermissionDialog.Listener listener;

    public AgreeListener(final PermissionDialog permissionDialog, final PermissionDialog.Listener listener) {
        this.permissionDialog = permissionDialog;
        this.listener = listener;
    }

    @Override
    public final void onClick(final View view) {
        // The confirm callback runs first, then the dialog closes. If onConfirm throws, the
        // dismiss is skipped.
        this.listener.onConfirm();
        this.permissionDialog.dismissDialog();
    }
}
