/*
 * Settings-style screen that routes taps on its rows to other screens or to the browser. initViews
 * binds every widget, and initListeners points all the clickable ones at the single onClick
 * dispatcher while giving the switch its own listener. initData sets the title. The switch state
 * is only echoed in a toast, and nothing here stores it.
 */
package com.example.changevoice.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.example.changevoice.util.AppUtils;
import com.example.changevoice.util2.ToastUtil;
import com.qwert.cn.R;

public class MyActivity extends BaseStatusBarActivity implements View.OnClickListener {

    private TextView titleText, feedbackText;
    private RelativeLayout teachLayout, privacyLayout, userLayout;
    private ImageView backView, feedbackIcon;
    private Switch viewSwitch;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_my_layout;
    }

    @Override
    public final void initViews() {
        titleText = findViewById(R.id.tv_content);
        backView = findViewById(R.id.iv_back);
        teachLayout = findViewById(R.id.rl_teach);
        feedbackText = findViewById(R.id.tv_feedback);
        feedbackIcon = findViewById(R.id.iv_feedback);
        privacyLayout = findViewById(R.id.rl_privacy);
        userLayout = findViewById(R.id.rl_user);
        viewSwitch = findViewById(R.id.view_switch);
    }

    @Override
    protected final void initListeners() {
        backView.setOnClickListener(this);
        teachLayout.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        feedbackIcon.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        //开关
        viewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //是否开启
                ToastUtil.showToast("是否开启：" + isChecked, getApplicationContext());
            }
        });
    }

    @Override
    public final void initData() {
        titleText.setText(R.string.my);
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id, and a case is reached only if its view was registered in
        // initListeners.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_teach:
                startActivity(new Intent(getApplicationContext(), UseCourseActivity.class));
                break;
            // The feedback label and its icon share one case, so a tap on either opens the same
            // feedback screen.
            case R.id.tv_feedback:
            case R.id.iv_feedback:
                startActivity(new Intent(getApplicationContext(), FeedBackActivity.class));
                break;
            // Both policy rows hand a web address to AppUtils.jumpToBrowser, which returns early
            // on an empty string and swallows a failed start.
            case R.id.rl_privacy:
                AppUtils.jumpToBrowser(this, "http://policy.example/");
                break;
            case R.id.rl_user:
                AppUtils.jumpToBrowser(this, "http://policy.example/");
                break;
        }
    }

}
