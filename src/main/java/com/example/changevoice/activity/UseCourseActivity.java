/*
 * Hub for usage guides. The WeChat and QQ rows and the two floating-window labels each open their
 * own guide activity, and the back icon finishes this screen. Navigation goes through explicit
 * intents built on the application context.
 */
package com.example.changevoice.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qwert.cn.R;

public class UseCourseActivity extends BaseStatusBarActivity implements View.OnClickListener {

    private RelativeLayout wechatLayout, qqLayout;
    private TextView floatSetText, floatUseText;
    private ImageView floatSetIcon, backView, floatUseIcon;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_use_course_layout;
    }

    @Override
    public final void initViews() {
        wechatLayout = findViewById(R.id.rl_wechat);
        qqLayout = findViewById(R.id.rl_qq);
        floatSetText = findViewById(R.id.tv_float_set);
        floatUseText = findViewById(R.id.tv_float_use);
        backView = findViewById(R.id.iv_back);
    }

    @Override
    protected final void initListeners() {
        // A case in onClick takes effect only for views registered here.
        wechatLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        floatSetText.setOnClickListener(this);
        floatUseText.setOnClickListener(this);
        backView.setOnClickListener(this);
    }

    @Override
    public final void initData() {

    }

    @Override
    public void onClick(View view) {
        // Each case starts one guide activity and leaves this screen on the back stack, so
        // pressing back in the guide returns here. Only iv_back finishes this screen.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_wechat:
                startActivity(new Intent(getApplicationContext(), WechatUseActivity.class));
                break;
            case R.id.rl_qq:
                startActivity(new Intent(getApplicationContext(), QQUseActivity.class));
                break;
            case R.id.tv_float_set:
                startActivity(new Intent(getApplicationContext(), FloatSetActivity.class));
                break;
            case R.id.tv_float_use:
                startActivity(new Intent(getApplicationContext(), FloatUseActivity.class));
                break;
        }
    }

}
