package com.solrodor.commonui.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical pull-to-refresh layout: a header shown while pulling down / refreshing, the Pullable content, and a
 * footer shown while pulling up / loading more. A pull past the threshold calls the OnRefreshListener; the caller
 * ends the refresh or the load with one of the finish calls (the result code it passes only ends the state).
 */
public class PullToRefreshListener extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshListener pullToRefreshLayout);

        void onLoadMore(PullToRefreshListener pullToRefreshLayout);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_DOWN = 1;
    private static final int STATE_PULL_UP = 2;
    private static final int STATE_REFRESHING = 3;
    private static final int STATE_LOADING = 4;

    private final TextView headerView;
    private final TextView footerView;
    private Pullable pullable;
    private OnRefreshListener onRefreshListener;
    private int state = STATE_IDLE;
    private float downY;
    private final int touchSlop;
    private final int threshold;

    public PullToRefreshListener(Context context) {
        this(context, null);
    }

    public PullToRefreshListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerView = createIndicator(context);
        footerView = createIndicator(context);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    private static TextView createIndicator(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF999999);
        view.setTextSize(13);
        return view;
    }

    /**
     * Puts the content between the header and the footer; the content fills the remaining height.
     */
    protected void setPullableView(View content) {
        pullable = (Pullable) content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startPull(ev);
    }

    /**
     * Starts a pull when the finger has moved past the touch slop in a direction the content allows.
     */
    private boolean startPull(MotionEvent ev) {
        if (pullable == null || state != STATE_IDLE) {
            return false;
        }
        float dy = ev.getY() - downY;
        if (dy > touchSlop && pullable.canRefresh()) {
            state = STATE_PULL_DOWN;
        } else if (dy < -touchSlop && pullable.canLoad()) {
            state = STATE_PULL_UP;
        }
        return state != STATE_IDLE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch no child takes (e.g. on the empty view) still may become a pull.
                downY = ev.getY();
                return pullable != null && state == STATE_IDLE && (pullable.canRefresh() || pullable.canLoad());
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_IDLE) {
                    startPull(ev);
                    return true;
                }
                break;
        }
        if (state != STATE_PULL_DOWN && state != STATE_PULL_UP) {
            return super.onTouchEvent(ev);
        }
        // Half of the finger's travel is shown, so the pull feels resisted.
        float travel = state == STATE_PULL_DOWN ? ev.getY() - downY : downY - ev.getY();
        int distance = (int) Math.max(0, travel / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_PULL_DOWN) {
                    headerView.setText(distance >= threshold ? "释放立即刷新" : "下拉刷新");
                    setIndicatorHeight(headerView, distance);
                } else {
                    footerView.setText(distance >= threshold ? "释放立即加载" : "上拉加载更多");
                    setIndicatorHeight(footerView, distance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean pulled = distance >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (state == STATE_PULL_DOWN) {
                    if (pulled) {
                        startRefresh();
                    } else {
                        finishRefresh(0);
                    }
                } else {
                    if (pulled) {
                        startLoadMore();
                    } else {
                        finishLoadMore(0);
                    }
                }
                break;
        }
        return true;
    }

    private void setIndicatorHeight(View view, int height) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Shows the refreshing header and calls onRefresh, as a finished pull does.
     */
    public void startRefresh() {
        state = STATE_REFRESHING;
        headerView.setText("正在刷新...");
        setIndicatorHeight(headerView, threshold);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    public void startLoading() {
        startRefresh();
    }

    private void startLoadMore() {
        state = STATE_LOADING;
        footerView.setText("正在加载...");
        setIndicatorHeight(footerView, threshold);
        if (onRefreshListener != null) {
            onRefreshListener.onLoadMore(this);
        }
    }

    public void finishRefresh(int result) {
        setIndicatorHeight(headerView, 0);
        if (state == STATE_REFRESHING || state == STATE_PULL_DOWN) {
            state = STATE_IDLE;
        }
    }

    public void refreshFinish(int result) {
        finishRefresh(result);
    }

    public void onRefreshComplete(int result) {
        finishRefresh(result);
    }

    public void setRefreshState(int result) {
        finishRefresh(result);
    }

    public void finishLoadMore(int result) {
        setIndicatorHeight(footerView, 0);
        if (state == STATE_LOADING || state == STATE_PULL_UP) {
            state = STATE_IDLE;
        }
    }

    public void finishLoad(int result) {
        finishLoadMore(result);
    }

    public void onLoadMoreComplete(int result) {
        finishLoadMore(result);
    }

    /**
     * Ends a refresh and a load alike.
     */
    public void setState(int result) {
        finishRefresh(result);
        finishLoadMore(result);
    }

    public void setLoadStatus(int result) {
        setState(result);
    }
}
