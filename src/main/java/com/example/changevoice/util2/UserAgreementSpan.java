/*
 * The user agreement link, built the same way as PrivacyPolicySpan. It loads the green color once,
 * draws the link without an underline, and on a tap opens the same privacy address through
 * AppUtils.
 */
package com.example.changevoice.util2;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.example.changevoice.util.AppUtils;
import com.qwert.cn.R;

/**
 * Clickable link span that opens the privacy page in a browser and draws the link without an
 * underline.
 */
public final class UserAgreementSpan extends ClickableSpan {
    /**
     * Read from resources in the constructor, so ctx must already be usable when the span is
     * created.
     */
    final int linkColor;
    final Context context;

    public UserAgreementSpan(final Context ctx) {
        super();
        this.context = ctx;
        this.linkColor = ctx.getResources().getColor(R.color.green_00C99D);
    }

    @Override
    public final void onClick(final View view) {
        // The browser opens first. The highlight change that follows applies only when the clicked
        // view is a TextView.
        AppUtils.jumpToBrowser(this.context, "http://privacy.example/");
        if (view instanceof TextView) {
            ((TextView) view).setHighlightColor(this.context.getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public final void updateDrawState(final TextPaint textPaint) {
        // The link color comes from linkColor, and the underline is turned off.
        textPaint.setColor(this.linkColor);
        textPaint.setUnderlineText(false);
    }
}
