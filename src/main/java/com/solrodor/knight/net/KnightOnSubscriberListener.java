/*
 * Turns a network ResponseListener's callbacks into the app's own onsuccess and onfailure hooks,
 * with a loading indicator and shared error handling added. onStart shows loading when the context
 * is a BaseActivity and loading is enabled. onSuccess and onFailure both dismiss it first.
 * onSuccess then records server time and runs onCommonErrno, calling onsuccess only when that
 * returns true. Errors go to the optional ToastStrategyListener when one is set, otherwise to the
 * global ToastManager. onFinish drops the context, so later show or dismiss calls do nothing until
 * setContext supplies one again.
 */
package com.solrodor.knight.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.solrodor.dns.callback.ResponseListener;
import com.solrodor.commonui.toast.ToastManager;
import com.solrodor.knight.DeviceInfo;
import com.solrodor.knight.base.BaseActivity;
import com.solrodor.knight.managers.LoginManager;
import com.solrodor.knight.managers.UpgradeManager;
import com.solrodor.knight.util.OrderTimeHelper;
import com.solrodor.knight.util.VersionUtils;

public abstract class KnightOnSubscriberListener<T> implements ResponseListener<MotherModel<T>> {
    /**
     * When set, this receives every error model in place of the default toast; failures that have
     * no server model reach it as a new model with errno -1.
     */
    private ToastStrategyListener<T> mListener;
    /**
     * Starts true and is read only by onStart, so a change must be made before the request starts
     * to affect it.
     */
    private boolean isShowLoading = true;
    /**
     * Used only to show and dismiss loading, and only when it is a BaseActivity; any other Context
     * or null makes those steps no-ops.
     */
    private Context mContext;

    public KnightOnSubscriberListener() {
    }

    public KnightOnSubscriberListener(final Context context) {
        mContext = context;
    }

    public boolean isShowLoading() {
        return isShowLoading;
    }


    /**
     * 通用 错误处理
     *
     * @return true时让程序继续走onsuccess()回调，false则不会走onsuccess
     */
    public boolean onCommonErrno(final MotherModel<T> model) {
        // 访问网络 返回null的处理
        if (model == null) {
            // A model with errno -1 is built so the strategy listener sees an empty response the
            // same way as any other error.
            if (mListener != null) {
                MotherModel<T> errorModel = new MotherModel<T>();
                errorModel.setErrno(-1);
                errorModel.setErrmsg("接口返回model空");
                mListener.showToast(errorModel);
            } else {
                ToastManager.getInstance().show("接口返回model空");
            }
            return false;
        }
        // 登录失效：提示后退出登录
        if (model.getErrno() == 110004 || model.getErrno() == 110003) {
            if (mListener != null) {
                mListener.showToast(model);
            } else if (!TextUtils.isEmpty(model.getErrmsg())) {
                ToastManager.getInstance().show(model.getErrmsg());
            } else {
                ToastManager.getInstance().show("登录出错了");
            }
            // Logout runs after whichever toast path was taken, and returning false keeps
            // onsuccess from running for these two codes.
            LoginManager.Companion.getInstance().logout();
            return false;
        }

        // A non-empty av is compared with the running app's version name; when VersionUtils
        // reports it newer, an upgrade check starts. This runs for success and error responses
        // alike.
        if (!TextUtils.isEmpty(model.getAv())) {
            // 1: 对比线上的版本
            // 2：升级
            boolean flag = VersionUtils.INSTANCE.isNewerVersion(DeviceInfo.getVersionName(), model.getAv());
            if (flag) {
                UpgradeManager.getInstance().checkUpgrade();
            }
        }

        // A non-zero errno is shown and logged but the method still returns true, so a subclass's
        // onsuccess runs for these errors too and must check errno itself.
        if (model.getErrno() != 0) {

            if (mListener != null) {
                mListener.showToast(model);
            } else {
                if (!TextUtils.isEmpty(model.getErrmsg())) {
                    ToastManager.getInstance().show(model.getErrmsg(), Gravity.CENTER);
                } else {
                    ToastManager.getInstance().show("出错了");
                }
            }
            // The response's lid is written under tag LOGID for each non-zero errno.
            Log.e("LOGID", model.getLid());
        }
        return true;
    }


    @Override
    public final void onFailure(Throwable throwable) {
        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).dismissLoading();
        }
        if (throwable != null) {
            throwable.printStackTrace();
        }
        if (mListener != null) {
            MotherModel<T> model = new MotherModel<>();
            model.setErrmsg("网络连接出错");
            model.setErrno(-1);
            mListener.showToast(model);
        } else {
            ToastManager.getInstance().show("网络连接出错", Gravity.CENTER);
        }

        onfailure(throwable);
    }


    @Override
    public void onFinish() {
        if (mContext != null) {
            mContext = null;
        }
    }


    @Override
    public void onStart() {
        if (mContext instanceof BaseActivity && isShowLoading()) {
            ((BaseActivity) mContext).showLoading();
        }
    }


    @Override
    public final void onSuccess(MotherModel<T> model) {
        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).dismissLoading();
        }
        if(model != null){
            OrderTimeHelper.INSTANCE.setServerTime(model.getSt());
        }
        if (onCommonErrno(model)) {
            onsuccess(model);
        }
    }

    /**
     * @param isShowLoading the isShowLoading to set
     */
    public void setShowLoading(boolean isShowLoading) {
        this.isShowLoading = isShowLoading;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public KnightOnSubscriberListener setToastStrategyListener(ToastStrategyListener<T> listener) {
        this.mListener = listener;
        return this;
    }

    public abstract void onsuccess(MotherModel<T> arg0);

    public abstract void onfailure(Throwable arg0);

    /**
     * Lets a caller decide how error models are presented in place of the default ToastManager
     * messages.
     */
    public interface ToastStrategyListener<T> {
        void showToast(MotherModel<T> result);
    }
}
