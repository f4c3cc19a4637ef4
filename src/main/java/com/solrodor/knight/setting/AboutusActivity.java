/*
 * Shows an about screen with the app's version name. start launches it from any context. initData
 * sets a fixed title and a back icon in the title bar, then writes the version into the version
 * text view.
 */
package com.solrodor.knight.setting;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solrodor.base.ui.LifecycleCallback;
import com.solrodor.knight.DeviceInfo;
import com.solrodor.knight.R;
import com.solrodor.knight.base.BaseTitleActivity;

public class AboutusActivity extends BaseTitleActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_aboutus;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutusActivity.class);
        context.startActivity(intent);

    }

    @Override
    protected LifecycleCallback createPresenter() {
        // Supplies no presenter to the base activity.
        return null;
    }

    @Override
    protected void initData() {
        titleView.setTitleText("关于我们");
        titleView.setLeftTextBg(R.drawable.icon_back);
        TextView tv = (TextView) findViewById(R.id.tv_app_version);

        tv.setText("版本号：" + DeviceInfo.getVersionName());
    }
}
