/*
 * Base activity that makes the status bar transparent with content drawn beneath it, then builds
 * the screen through four subclass hooks. onCreate colors the bar by platform level and adds or
 * reuses a zero-alpha overlay, the height of the status bar, in the content view. On KitKat it
 * then removes the placeholder bar it drew earlier. It sets the system UI flags, and all of this
 * happens before the subclass layout is inflated.
 */
package com.example.changevoice.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.example.changevoice.util2.StatusBarHelper;
import com.qwert.cn.R;

public abstract class BaseStatusBarActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int statusColor = getResources().getColor(R.color.library_common_transparent);
        int statusAlpha = 0;
        // On Lollipop and later the window draws the bar itself, so the translucent flag must be
        // cleared for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(statusColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            // KitKat cannot color the bar, so a plain view tagged with this id stands in for it.
            // Looking it up first means a repeat pass recolors the existing view instead of
            // stacking a second one.
            View fakeStatusBarView = decorView.findViewById(R.id.statusbarutil_fake_status_bar_view);
            if (fakeStatusBarView != null) {
                if (fakeStatusBarView.getVisibility() == View.GONE) {
                    fakeStatusBarView.setVisibility(View.VISIBLE);
                }
                fakeStatusBarView.setBackgroundColor(statusColor);
            } else {
                // 绘制一个和状态栏一样高的矩形
                View statusBarView = new View(this);
                statusBarView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        StatusBarHelper.getStatusBarHeight(this)));
                statusBarView.setBackgroundColor(statusColor);
                statusBarView.setId(R.id.statusbarutil_fake_status_bar_view);
                decorView.addView(statusBarView);
            }
            StatusBarHelper.adjustRootView(this);
        }


        // This second pass covers both levels: the platform bar is forced fully transparent and
        // the content is laid out under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            ViewGroup contentView = findViewById(android.R.id.content);
            // The overlay is reused by id the same way, but it lives in android.R.id.content
            // rather than the decor view.
            View translucentView = contentView.findViewById(R.id.statusbarutil_translucent_view);
            if (translucentView != null) {
                if (translucentView.getVisibility() == View.GONE) {
                    translucentView.setVisibility(View.VISIBLE);
                }
                // statusAlpha is 0, so argb(0, 0, 0, 0) gives a fully clear overlay. An alpha of
                // 128 would darken the bar by about half.
                translucentView.setBackgroundColor(Color.argb(statusAlpha, 0, 0, 0));
            } else {
                View translucentStatusView = new View(this);
                translucentStatusView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        StatusBarHelper.getStatusBarHeight(this)));
                translucentStatusView.setBackgroundColor(Color.argb(statusAlpha, 0, 0, 0));
                translucentStatusView.setId(R.id.statusbarutil_translucent_view);
                contentView.addView(translucentStatusView);
            }
        }

        // On KitKat only, the placeholder bar from the first pass is taken out again and the
        // content's first child loses its padding. Any exception here is printed and creation
        // carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

                View statusBarView = decorView.findViewById(R.id.statusbarutil_fake_status_bar_view);
                if (statusBarView != null) {
                    decorView.removeView(statusBarView);
                    ViewGroup content = findViewById(android.R.id.content);
                    content = (ViewGroup) content.getChildAt(0);

                    content.setPadding(0, 0, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 设置字体颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setSystemUiVisibility replaces the whole flag set, so this drops LAYOUT_STABLE from
            // the earlier call and keeps layout-under-bar plus dark status bar icons.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        //设置布局
        setContentView(getLayoutResId());
        // The hooks run in this order because subclasses find their views in initViews and then
        // use those fields in initListeners and initData.
        initViews();
        initListeners();
        initData();
    }

    public abstract int getLayoutResId();

    public abstract void initViews();

    protected abstract void initListeners();

    public abstract void initData();

}
