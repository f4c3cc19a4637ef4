/*
 * Checks the server for a newer app version through CheckupgradeTask and opens UpgradeActivity
 * when the returned av is newer than the installed version name. Two entry points share the
 * last-check timestamp and the last is_force value. checkUpgrade is a silent automatic check
 * throttled by time; activeCheckUpdate can show a loading indicator and a toast when no update
 * exists. onCreate resets both values so the next check runs at once.
 */
package com.solrodor.knight.managers;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.solrodor.commonui.toast.ToastManager;
import com.solrodor.dns.RequestManager;
import com.solrodor.knight.DeviceInfo;
import com.solrodor.knight.global.UpgradeActivity;
import com.solrodor.knight.models.CheckUpgradeModel;
import com.solrodor.knight.net.KnightOnSubscriberListener;
import com.solrodor.knight.net.MotherModel;
import com.solrodor.knight.rxservices.CheckupgradeTask;
import com.solrodor.knight.util.VersionUtils;

/**
 * 升级相关操作封装
 */
public class UpgradeManager {

    /**
     * Start time of the last check in milliseconds; zero means no check has started, so neither
     * throttle blocks.
     */
    private long mHistoryTimestamp = 0L;
    /**
     * Last is_force value from the server; the value "0" turns on the one-hour throttle in both
     * check methods.
     */
    private String isForce = "";

    public void checkUpgrade() {
        // Example: last check at T; at T+200000 ms the TIME_GAP rule skips. At T+300000 ms the
        // request goes out unless isForce is "0", in which case checks stay skipped until
        // T+3600000.
        if ("0".equals(isForce) && System.currentTimeMillis() - mHistoryTimestamp < 60 * 60 * 1000)
            return;
        if (System.currentTimeMillis() - mHistoryTimestamp < TIME_GAP)        //避免高频操作
            return;
        // Stamped before the request, so a failed or pending request still throttles later calls.
        mHistoryTimestamp = System.currentTimeMillis();
        RequestManager.getInstance().request(new CheckupgradeTask())
                .subscribe(new KnightOnSubscriberListener<CheckUpgradeModel>() {

                    @Override
                    public void onsuccess(MotherModel<CheckUpgradeModel> result) {
                        // The automatic path opens UpgradeActivity only when data is present
                        // and av is newer than the installed version name.
                        if (result != null && result.getData() != null) {
                            isForce = result.getData().getIs_force();
                            if (TextUtils.isEmpty(result.getAv()) || !VersionUtils.INSTANCE.isNewerVersion(DeviceInfo.getVersionName(), result.getAv()))
                                return;
                            // The last argument is false only when is_force is exactly "1".
                            UpgradeActivity.Companion.startUpgrade(result.getData().getUrl(), result.getData().getTitle(), result.getData().getMsg(),result.getData().getSize(), !"1".equals(result.getData().getIs_force()));
                        }
                    }

                    @Override
                    public void onfailure(Throwable e) {
                        //静默无处理
                    }
                });
    }


    public void activeCheckUpdate(final Context mContext, final boolean isShowLoading) {
        // With isShowLoading true both throttles are skipped; TIME_GAP never applies in this
        // method.
        if (!isShowLoading)                     //不显示等待窗、非强制更新且一小时内已检查过时直接返回
            if ("0".equals(isForce) && System.currentTimeMillis() - mHistoryTimestamp < 60 * 60 * 1000)
                return;
        mHistoryTimestamp = System.currentTimeMillis();
        KnightOnSubscriberListener<CheckUpgradeModel> listener = new KnightOnSubscriberListener<CheckUpgradeModel>(mContext) {
            @Override
            public void onfailure(Throwable throwable) {
            }

            @Override
            public void onsuccess(MotherModel<CheckUpgradeModel> result) {

                // isForce is updated before the version test, so it also changes when no newer
                // version exists.
                if (result != null && result.getData() != null)
                    isForce = result.getData().getIs_force();
                if (result != null && result.getData() != null && !TextUtils.isEmpty(result.getAv())) {
                    if (VersionUtils.INSTANCE.isNewerVersion(DeviceInfo.getVersionName(), result.getAv())) {
                        UpgradeActivity.Companion.startUpgrade(result.getData().getUrl(), result.getData().getTitle(), result.getData().getMsg(), result.getData().getSize(),!"1".equals(result.getData().getIs_force()));
                        return;
                    }
                }

                // Reached when data is missing, or av is empty or not newer.
                if (isShowLoading) {         //为手动触发需显示提示
                    ToastManager.getInstance().show("当前已是最新版本", Gravity.CENTER);
                }
            }
        };
        listener.setShowLoading(isShowLoading);
        RequestManager.getInstance().request(new CheckupgradeTask()).subscribe(listener);
    }

    //自动检查更新的最小时间间隔
    private static final long TIME_GAP = 250000;


    private static UpgradeManager mInstance = null;

    public static UpgradeManager getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradeManager();
        }
        return mInstance;
    }

    private UpgradeManager() {

    }

    public void onCreate() {
        mHistoryTimestamp = 0;
        isForce = "";
    }
}
