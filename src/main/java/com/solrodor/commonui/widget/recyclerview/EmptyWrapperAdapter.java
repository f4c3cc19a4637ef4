package com.solrodor.commonui.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one row holding emptyView while the wrapped adapter has no items, and otherwise passes
 * work to it.
 */
public class EmptyWrapperAdapter<E> extends RecyclerView.a implements ItemRemover {

  private View emptyView;
  private RecyclerView.a wrappedAdapter;
  private int emptyViewType = -10000;

  public EmptyWrapperAdapter(RecyclerView.a adapter, View emptyView) {
    wrappedAdapter = adapter;
    this.emptyView = emptyView;
  }

  /**
   * For example, 0 wrapped items give 1 row and 5 give 5.
   */
  @Override public int a() {
    if (wrappedAdapter.a() > 0) {
      return wrappedAdapter.a();
    }
    return 1;
  }

  /**
   * Every non-empty row reports type 0, whatever type the wrapped adapter would give.
   */
  @Override public int a(int position) {
    int data = wrappedAdapter.a();
    if (data == 0) {
      return emptyViewType;
    } else {
      return 0;
    }
  }

  @Override public RecyclerView.v a(ViewGroup parent, int viewType) {
    if (viewType == emptyViewType) {
      // The same emptyView object goes into each holder. The tag makes binding skip it.
      CommonViewHolder holder = new CommonViewHolder(emptyView);
      holder.setTag("emptyView");
      return holder;
    }
    return wrappedAdapter.a(parent, viewType);
  }

  @Override public void a(RecyclerView.v holder, int position) {

    Object identifier = ((CommonViewHolder) holder).getTag();
    if (!"emptyView".equals(identifier)) {
      wrappedAdapter.a(holder, position);
    }
  }

  @Override public void removeAt(int position) {
    ((ItemRemover) wrappedAdapter).removeAt(position);
    c(position);
  }
}
