/*
 * Loads the work list for a WorkListView. loadWorkList creates its task and listener on the first
 * call, reuses them afterwards, tags the task with the class's simple name and subscribes. A
 * non-null response goes to showWorkList, a failure goes to showAddWorkError, and onDestroy
 * cancels requests carrying that tag.
 */
package com.solrodor.knight.arrange.presenter;

import com.solrodor.base.ui.LifecycleCallback;
import com.solrodor.dns.RequestManager;
import com.solrodor.knight.arrange.task.GetWorkListTask;
import com.solrodor.knight.arrange.view.WorkListView;
import com.solrodor.knight.base.BaseActivity;
import com.solrodor.knight.models.ArrangeModel;
import com.solrodor.knight.net.KnightOnSubscriberListener;
import com.solrodor.knight.net.MotherModel;

public class GetWorkListPresenter implements LifecycleCallback{
    private WorkListView view;
    private BaseActivity activity;

    /**
     * Both fields are created in loadWorkList on the first call and reused afterwards.
     */
    GetWorkListTask getWorkTask;
    KnightOnSubscriberListener<ArrangeModel> workListListener;

    public GetWorkListPresenter(BaseActivity activity, WorkListView view) {
        this.activity = activity;
        this.view = view;
    }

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

    public void loadWorkList(boolean showLoading) {
        if (getWorkTask == null) {
            getWorkTask = new GetWorkListTask();
        }

        getWorkTask.setTAG(getTagName());

        if (workListListener == null) {
            workListListener = new KnightOnSubscriberListener<ArrangeModel>(this.activity) {

                @Override
                public void onfailure(Throwable e) {
                    if (view != null) {
                        // WorkListView reports a failed load through its showAddWorkError method.
                        view.showAddWorkError();
                    }
                }

                @Override
                public void onsuccess(MotherModel<ArrangeModel> response) {
                    if (response != null){
                        if (view != null) {
                            view.showWorkList(response);
                        }
                    }
                }
            };
        }

        // Because the listener is reused, the loading flag is reset on every call to match this
        // request.
        workListListener.setShowLoading(showLoading);
        RequestManager.getInstance().request(getWorkTask).subscribe(workListListener);
    }
}
