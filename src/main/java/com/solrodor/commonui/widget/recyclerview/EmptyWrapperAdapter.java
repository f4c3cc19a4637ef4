/*
 * Wraps a list adapter so that an empty list still shows one row holding the given empty view. Row
 * count, view type and binding each check the wrapped adapter's count first. The "emptyView" tag
 * set when the holder is made is what lets binding skip that row.
 */
package com.solrodor.commonui.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class EmptyWrapperAdapter<E> extends RecyclerView.Adapter implements ItemRemover {

  private View emptyView;
  private RecyclerView.Adapter wrappedAdapter;
  /**
   * Differs from 0, the type returned for every data row, so onCreateViewHolder can tell the empty
   * row apart.
   */
  private int emptyViewType = -10000;

  public EmptyWrapperAdapter(BaseListAdapter<E> adapter, View emptyView) {
    wrappedAdapter = adapter;
    this.emptyView = emptyView;
  }

  @Override public int getItemCount() {
    if (wrappedAdapter.getItemCount() > 0) {
      return wrappedAdapter.getItemCount();
    }
    // With no data, one row is reported, and it holds the empty view.
    return 1;
  }

  @Override public int getItemViewType(int position) {
    int data = wrappedAdapter.getItemCount();
    if (data == 0) {
      return emptyViewType;
    } else {
      return 0;
    }
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == emptyViewType) {
      // Every empty-view holder wraps the same emptyView instance.
      CommonViewHolder holder = new CommonViewHolder(emptyView);
      holder.setTag("emptyView");
      return holder;
    }
    return wrappedAdapter.onCreateViewHolder(parent, viewType);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    Object identifier = ((CommonViewHolder) holder).getTag();
    // Only holders without the "emptyView" tag reach the wrapped adapter, so it is never asked to
    // bind a position it has no data for.
    if (!"emptyView".equals(identifier)) {
      wrappedAdapter.onBindViewHolder(holder, position);
    }
  }

  @Override public void removeAt(int position) {
    ((ItemRemover) wrappedAdapter).removeAt(position);
    // Removing the last item leaves the one empty row in its place, so that row changes.
    if (wrappedAdapter.getItemCount() > 0) {
      notifyItemRemoved(position);
    } else {
      notifyItemChanged(position);
    }
  }
}
