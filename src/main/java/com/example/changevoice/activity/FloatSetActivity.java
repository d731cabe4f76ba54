/*
 * Shows a fixed float-settings screen: it finds the title and back button, sets the title text,
 * and closes when back is tapped. getLayoutResId supplies the layout. initViews must run before
 * initData and initListeners, since both use the views it looks up.
 */
package com.example.changevoice.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qwert.cn.R;

public class FloatSetActivity extends BaseStatusBarActivity implements View.OnClickListener {
    private TextView titleText;
    private ImageView backButton;

    @Override
    public final void initViews() {
        titleText = findViewById(R.id.tv_content);
        backButton = findViewById(R.id.iv_back);
    }

    @Override
    public final void initData() {
        titleText.setText(R.string.float_set);
    }

    @Override
    protected final void initListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_float_set_course;
    }
}
