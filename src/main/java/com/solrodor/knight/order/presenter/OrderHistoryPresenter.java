/*
 * Loads the finished-order list for a screen and passes the result to an OrderHistoryView.
 * loadFinishlist creates one FinishlistTask and one listener on first use and reuses them. It adds
 * the given params to the task, tags the task with the class name and subscribes the listener
 * through RequestManager. onDestroy cancels by that same tag. Results are dropped once the view or
 * activity is null or the activity is finishing.
 */
package com.solrodor.knight.order.presenter;

import com.solrodor.base.ui.LifecycleCallback;
import com.solrodor.dns.RequestManager;
import com.solrodor.knight.base.BaseActivity;
import com.solrodor.knight.models.OrderHistoryModel;
import com.solrodor.knight.net.KnightOnSubscriberListener;
import com.solrodor.knight.net.MotherModel;
import com.solrodor.knight.order.task.FinishlistTask;
import com.solrodor.knight.order.view.OrderHistoryView;
import com.solrodor.push.core.util.PushLogger;

import java.util.Map;

public class OrderHistoryPresenter implements LifecycleCallback {

    private OrderHistoryView orderHistoryView;

    /**
     * The activity serves both as the host for the listener's loading dialog and as the liveness
     * check before the view is called.
     */
    private BaseActivity loadingView;

    private FinishlistTask finishlistTask;

    private KnightOnSubscriberListener<OrderHistoryModel> listener;

    public OrderHistoryPresenter(BaseActivity loadingView, OrderHistoryView orderHistoryView) {
        this.loadingView = loadingView;
        this.orderHistoryView = orderHistoryView;

    }

    /**
     * The same string tags each request and is passed to cancel, so the two stay in step; every
     * instance of this class yields the same tag.
     */
    private String getTag() {
        return this.getClass().getName();
    }


    public void loadFinishlist(Map<String, String> params,boolean isShowLoading) {
        if (finishlistTask == null) {
            finishlistTask = new FinishlistTask();
        }
        // Params are added to the reused task's form params, which nothing here clears between
        // calls.
        if(null != params){
            finishlistTask.getFormParams().putAll(params);
        }
        finishlistTask.setTAG(getTag());
        if(null == listener){
            listener = new KnightOnSubscriberListener<OrderHistoryModel>(loadingView) {
                @Override
                public void onfailure(Throwable throwable) {
                    if(null == orderHistoryView){
                        return;
                    }
                    if (loadingView == null || loadingView.isFinishing()) {
                        return;
                    }
                    orderHistoryView.onHistoryError();
                }

                @Override
                public void onsuccess(MotherModel<OrderHistoryModel> arg0) {
                    PushLogger.error("FinishlistTask onsuccess ---> ");
                    if (arg0 == null ||orderHistoryView == null || loadingView == null || loadingView.isFinishing()) {
                        return;
                    }

                    orderHistoryView.onHistoryLoaded(arg0);
                }
            };
        }

        // The listener nulls its context in onFinish, so the activity is attached again before a
        // loading request. With isShowLoading false the context is left as it was, and after an
        // earlier finish that means null, so no loading is shown or dismissed.
        if(isShowLoading){
            listener.setContext(loadingView);
        }
        listener.setShowLoading(isShowLoading);
        RequestManager.getInstance().execute(finishlistTask).subscribe(listener);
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
        RequestManager.getInstance().cancel(getTag());
    }
}
