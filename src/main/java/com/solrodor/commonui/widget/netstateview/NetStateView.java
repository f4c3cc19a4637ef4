package com.solrodor.commonui.widget.netstateview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the state of a network-backed inner view: -1 loading, 0 empty, 1 content (the inner view), 2 error
 * with a retry text. The inner view lives elsewhere (a sibling) and is only shown or hidden from here.
 */
public class NetStateView extends FrameLayout {

    public static final int STATE_LOADING = -1;
    public static final int STATE_EMPTY = 0;
    public static final int STATE_CONTENT = 1;
    public static final int STATE_ERROR = 2;

    private View innerView;
    private View emptyView;
    private final ProgressBar loadingView;
    private final TextView errorView;
    private int netState = STATE_CONTENT;

    public NetStateView(Context context) {
        this(context, null);
    }

    public NetStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingView = new ProgressBar(context);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView empty = new TextView(context);
        empty.setText("暂无数据");
        empty.setGravity(Gravity.CENTER);
        emptyView = empty;
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorView = new TextView(context);
        errorView.setText("加载失败，点击重试");
        errorView.setGravity(Gravity.CENTER);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setNetState(STATE_CONTENT);
    }

    public void setInnerView(View innerView) {
        this.innerView = innerView;
        setNetState(netState);
    }

    public int getNetState() {
        return netState;
    }

    public void setNetState(int state) {
        netState = state;
        loadingView.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        emptyView.setVisibility(state == STATE_EMPTY ? VISIBLE : GONE);
        errorView.setVisibility(state == STATE_ERROR ? VISIBLE : GONE);
        // Over the content this view steps aside, so the list gets the touches.
        setVisibility(state == STATE_CONTENT ? GONE : VISIBLE);
        if (innerView != null) {
            innerView.setVisibility(state == STATE_CONTENT ? VISIBLE : GONE);
        }
    }

    /**
     * Replaces the view shown in the empty state.
     */
    public void setEmptyView(View view) {
        removeView(emptyView);
        emptyView = view;
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setNetState(netState);
    }

    public void addStateView(View view) {
        addView(view);
    }

    public void setDefaultRetryClickListener(View.OnClickListener listener) {
        errorView.setOnClickListener(listener);
    }
}
