/*
 * A RelativeLayout that inflates a network-state view holding a RecyclerView and exposes both
 * through one object. The state view is handed the RecyclerView as its inner view. Adapter, layout
 * manager, animator and scrolling calls go straight to the RecyclerView. State, retry and
 * empty-view calls go to the NetStateView.
 */
package com.solrodor.commonui.widget.recyclerview;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.solrodor.commonui.R;
import com.solrodor.commonui.widget.netstateview.NetStateView;

public class NetStateRecyclerLayout extends RelativeLayout {

  /**
   * Each constructor sets this before calling initViews, because initViews inflates with it.
   */
  private Context context;

  protected NetStateView netStateView;
  protected RecyclerView recyclerView;

  public NetStateRecyclerLayout(Context context) {
    super(context);
    this.context = context;
    initViews();
  }

  public NetStateRecyclerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initViews();
  }

  public NetStateRecyclerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    initViews();
  }

  /**
   * Only this constructor needs API 21, the level where the four-argument View constructor exists.
   */
  @TargetApi(21) public NetStateRecyclerLayout(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
    initViews();
  }

  private void initViews() {
    // Inflating with this layout as the root attaches the children here and returns this layout,
    // so both lookups search the inflated children.
    View view = inflate(context, R.layout.widget_recycler_netable_view, this);
    netStateView = (NetStateView) view.findViewById(R.id.net_state_view);
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    // Every other method dereferences these two fields, so both ids must exist in the inflated
    // layout.
    netStateView.setInnerView(recyclerView);
  }

  public void scrollToPosition(int position) {
    this.recyclerView.scrollToPosition(position);
  }

  public void addStateView(View view) {
    this.netStateView.addStateView(view);
  }

  public void setNetState(int state) {
    this.netStateView.setNetState(state);
  }

  /**
   * Returns whatever adapter was last set, which may be a wrapper such as HeaderFooterAdapter
   * rather than the list adapter.
   */
  public RecyclerView.Adapter getAdapter() {
    return this.recyclerView.getAdapter();
  }

  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  public void setAdapter(RecyclerView.Adapter adapter) {
    this.recyclerView.setAdapter(adapter);
  }

  public void setDefaultRetryClickListener(View.OnClickListener listener) {
    this.netStateView.setDefaultRetryClickListener(listener);
  }

  public void setItemAnimator(RecyclerView.ItemAnimator animator) {
    this.recyclerView.setItemAnimator(animator);
  }

  public void setLayoutManager(RecyclerView.LayoutManager layout) {
    this.recyclerView.setLayoutManager(layout);
  }

  /**
   * setViewState, setLoadState and setLoadMoreState are setNetState under the names callers use:
   * -1 loading, 0 empty, 1 content, 2 error with retry.
   */
  public void setViewState(int state) {
    setNetState(state);
  }

  public void setLoadState(int state) {
    setNetState(state);
  }

  public void setLoadMoreState(int state) {
    setNetState(state);
  }

  public void setEmptyView(View emptyView) {
    this.netStateView.setEmptyView(emptyView);
  }
}
