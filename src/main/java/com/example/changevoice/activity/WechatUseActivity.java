/*
 * Another fixed guide screen: the base class inflates its layout, then the title gets a string
 * resource and the back icon closes the screen.
 */
package com.example.changevoice.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qwert.cn.R;

public class WechatUseActivity extends BaseStatusBarActivity implements View.OnClickListener {

    private TextView titleText;
    private ImageView backView;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_wechat_use_course;
    }

    @Override
    public final void initViews() {
        titleText = findViewById(R.id.tv_content);
        backView = findViewById(R.id.iv_back);
    }

    @Override
    protected final void initListeners() {
        backView.setOnClickListener(this);
    }

    @Override
    public final void initData() {
        // Runs after initViews, so titleText is already bound here.
        titleText.setText(R.string.wechat_use_course);
    }

    @Override
    public void onClick(View view) {
        // Any other id falls through the switch with no effect.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

}
