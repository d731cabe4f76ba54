/*
 * Shows a bottom-anchored, full-width dialog with two image buttons and forwards each tap to a
 * ShareListener. The constructor inflates dialog_send_other, sets the window's gravity, animation
 * and size, and registers the dialog as click listener on both buttons; onClick dispatches by view
 * id.
 */
package com.example.changevoice.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.qwert.cn.R;

/**
 * description ：分享方式选择对话框
 */
public final class ShareDialog extends Dialog implements View.OnClickListener
{
    public ShareDialog(Context context)
    {
        super(context, R.style.DialogTheme);
        @SuppressLint("InflateParams")
        View dialogLayout = View.inflate(context, R.layout.dialog_send_other, null);
        qqButton = dialogLayout.findViewById(R.id.iv_qq);
        wechatButton = dialogLayout.findViewById(R.id.iv_wechat);
        setContentView(dialogLayout);


        // Window gravity, animation and size are set after setContentView, on the window the
        // dialog already holds.
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.main_menu_animStyle);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        qqButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
    }

    private ImageView qqButton;
    private ImageView wechatButton;

    /**
     * Assigned by the caller after construction; while it is null, taps neither dismiss the dialog
     * nor do anything else.
     */
    public ShareListener listener;

    public interface ShareListener
    {
        void onQqClick();

        void onWechatClick();
    }

    @Override
    public final void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.iv_qq) {
            if (listener != null) {
                // The dialog is dismissed before the callback runs.
                dismiss();
                listener.onQqClick();
            }
        } else if (id == R.id.iv_wechat) {
            if (listener != null) {
                dismiss();
                listener.onWechatClick();
            }
        }
    }

}
