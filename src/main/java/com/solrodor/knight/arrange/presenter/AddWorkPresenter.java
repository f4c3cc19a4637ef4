/*
 * Sends the add-work form request for an AddWorkView. addWork builds its task and listener on the
 * first call, reuses them afterwards, tags the task, merges the given params into the task's form
 * params and subscribes. A success with a non-null response goes to showAddWorkResult, a failure
 * goes to showAddWorkError, and onDestroy cancels requests carrying the tag.
 */
package com.solrodor.knight.arrange.presenter;

import android.text.TextUtils;

import com.solrodor.commonui.toast.ToastManager;
import com.solrodor.base.ui.LifecycleCallback;
import com.solrodor.dns.RequestManager;
import com.solrodor.knight.arrange.task.AddWorkListTask;
import com.solrodor.knight.arrange.view.AddWorkView;
import com.solrodor.knight.base.BaseActivity;
import com.solrodor.knight.net.KnightOnSubscriberListener;
import com.solrodor.knight.net.MotherModel;

import java.util.Map;

public class AddWorkPresenter implements LifecycleCallback{
    private AddWorkView view;
    private BaseActivity activity;
    private AddWorkListTask addWorkTask;
    private KnightOnSubscriberListener<String> addWorkListener;

    public AddWorkPresenter(BaseActivity activity, AddWorkView view) {
        this.activity = activity;
        this.view = view;
    }

    /**
     * The class's simple name serves as the request tag that links addWork's requests to the
     * cancel in onDestroy.
     */
    private String getTagName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        RequestManager.getInstance().cancel(getTagName());//取消当前presenter的所有请求
    }

    public void addWork(Map<String, String> params) {
        // The task is created once and reused for later calls.
        if (addWorkTask == null) {
            addWorkTask = new AddWorkListTask();
        }

        addWorkTask.setTAG(getTagName());

        // The listener and its toast strategy are built only once, so later calls reuse them.
        if (addWorkListener == null) {
            addWorkListener = new KnightOnSubscriberListener<String>(this.activity) {

                @Override
                public void onfailure(Throwable e) {
                    if (view != null) {
                        view.showAddWorkError();
                    }
                }

                @Override
                public void onsuccess(MotherModel<String> response) {
                    // A null response is ignored, and the view is not called.
                    if (response != null) {
                        if (view != null) {
                            view.showAddWorkResult(response);
                        }
                    }
                }
            };
            addWorkListener.setToastStrategyListener(new KnightOnSubscriberListener.ToastStrategyListener() {
                @Override
                public void showToast(MotherModel model) {
                    // A toast appears only for an errno other than 0 and 800002 that also carries
                    // a non-empty errmsg.
                    if (model != null && model.getErrno() != 0
                            && model.getErrno() != 800002
                            && !TextUtils.isEmpty(model.getErrmsg())) {
                        ToastManager.getInstance().show(model.getErrmsg());
                    }
                }
            });
        }

        // Null params add nothing; otherwise the entries are put into the task's form params, and
        // matching keys are replaced.
        if (params != null) {
            addWorkTask.getFormParams().putAll(params);
        }
        RequestManager.getInstance().request(addWorkTask).subscribe(addWorkListener);
    }
}
