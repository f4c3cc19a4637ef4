package com.solrodor.commonui.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pull-to-refresh layout around a PullableRecyclerView (a vertical list).
 */
public class PullToRefreshRecyclerView extends PullToRefreshListener {

    private final PullableRecyclerView pullableRecyclerView;

    public PullToRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullableRecyclerView = new PullableRecyclerView(context);
        pullableRecyclerView.getRecyclerView().setLayoutManager(new LinearLayoutManager(context));
        setPullableView(pullableRecyclerView);
    }

    public PullableRecyclerView getPullableRecyclerView() {
        return pullableRecyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        pullableRecyclerView.getRecyclerView().setAdapter(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return pullableRecyclerView.getRecyclerView().getAdapter();
    }

    public void setAllowRefresh(boolean allowRefresh) {
        pullableRecyclerView.setAllowRefresh(allowRefresh);
    }

    public boolean getAllowRefresh() {
        return pullableRecyclerView.getAllowRefresh();
    }

    public void setAllowLoad(boolean allowLoad) {
        pullableRecyclerView.setAllowLoad(allowLoad);
    }

    public boolean getAllowLoad() {
        return pullableRecyclerView.getAllowLoad();
    }

    public void setEmptyView(View emptyView) {
        pullableRecyclerView.setEmptyView(emptyView);
    }
}
