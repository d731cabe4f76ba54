/*
 * Builds a dialog from dialog_normal_layout with a title, up to two text buttons and either a
 * message or a custom content view. Callers fill the Builder through its setters and public
 * fields, then call create(), which is the only place those values are read; values set afterwards
 * have no effect on that dialog. create() inflates the layout, fills its views, hides any button
 * without text and forwards button clicks to the stored listeners together with the dialog.
 */
package com.example.changevoice.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.qwert.cn.R;

/**
 * description ：普通的提示框
 */
public final class NormalDialog extends Dialog
{
    /**
     * Every dialog uses the R.style.Dialog theme.
     */
    public NormalDialog(Context context)
    {
        //style文件(R.style.Dialog)
        super(context, R.style.Dialog);
    }

    public static final class Builder
    {
        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * Set the Dialog title from resource
         *
         * @param title
         * @return
         */
        public final Builder setTitle(int title)
        {
            // getText returns a CharSequence, so the cast needs a plain-text resource; styled text
            // would throw ClassCastException.
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * 放弃对话框按钮
         *
         * @param leaveText
         * @param listener
         * @return
         */
        public final Builder setLeaveButton(int leaveText, OnClickListener listener)
        {
            // The text decides whether the button appears at all; the listener is optional.
            this.leaveText = (String) context.getText(leaveText);
            this.leaveListener = listener;
            return this;
        }

        /**
         * go_out 按钮
         *
         * @param goOutText
         * @param listener
         * @return
         */
        public final Builder setGoOutButton(int goOutText, OnClickListener listener)
        {
            // Same contract as the leave button, but clicks report BUTTON_NEGATIVE.
            this.goOutText = (String) context.getText(goOutText);
            this.goOutListener = listener;
            return this;
        }

        public final NormalDialog create()
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final NormalDialog dialog = new NormalDialog(context);
            // Inflated without a parent, so the root's XML layout params are not applied;
            // full-width params are supplied next.
            @SuppressLint("InflateParams")
            View layout = inflater.inflate(R.layout.dialog_normal_layout, null);

            //对话框区域尺寸配置，宽度占满
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.addContentView(layout, params);

            ((TextView) layout.findViewById(R.id.title)).setText(title);
            // set the leave button
            if (leaveText != null) {
                ((TextView) layout.findViewById(R.id.leave)).setText(leaveText);
                // With text but no listener the button is shown yet does nothing on click.
                if (leaveListener != null) {
                    ((TextView) layout.findViewById(R.id.leave))
                            .setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // Clicks do not dismiss the dialog here; the listener gets the
                                    // dialog and BUTTON_POSITIVE and must dismiss it itself.
                                    leaveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no leave button just set the visibility to GONE
                layout.findViewById(R.id.leave).setVisibility(
                        View.GONE);
            }

            // set the go-out button
            if (goOutText != null) {
                ((TextView) layout.findViewById(R.id.go_out)).setText(goOutText);
                if (goOutListener != null) {
                    ((TextView) layout.findViewById(R.id.go_out))
                            .setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // Reports BUTTON_NEGATIVE, so one listener can tell the two
                                    // buttons apart.
                                    goOutListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no go-out button just set the visibility to GONE
                layout.findViewById(R.id.go_out).setVisibility(
                        View.GONE);
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.content)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body, taken out of an earlier dialog's body
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                ((ConstraintLayout) layout.findViewById(R.id.layout_content))
                        .removeAllViews();
                ((ConstraintLayout) layout.findViewById(R.id.layout_content))
                        .addView(contentView, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Any message takes precedence over contentView; with neither, the content area stays
            // as the layout defines it.
            dialog.setContentView(layout);
            return dialog;
        }

        private String title;
        private String leaveText;
        private String goOutText;
        /**
         * message and contentView have no setters and are assigned directly before create().
         */
        public String message;
        public Context context;
        public View contentView;
        /**
         * Package-private, so only the button setters or code in this package set the listeners.
         */
        OnClickListener leaveListener;

        OnClickListener goOutListener;

    }

}
