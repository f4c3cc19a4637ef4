/*
 * Places header and footer views around an inner adapter's rows: header positions come first, then
 * the inner rows, then the footers. A position is shifted down by the header count before it goes
 * to the inner adapter. A header's view type doubles as its key in the headers array, so
 * onCreateViewHolder can find its view. Header and footer rows are never bound or removed.
 */
package com.solrodor.commonui.widget.recyclerview;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class HeaderFooterAdapter extends RecyclerView.Adapter implements ItemRemover {
  private Context context;
  private SparseArrayCompat<View> headers = new SparseArrayCompat<>();
  private SparseArrayCompat<View> footers = new SparseArrayCompat<>();

  private RecyclerView.Adapter innerAdapter;

  public HeaderFooterAdapter(Context context, RecyclerView.Adapter adapter) {
    this.context = context;
    this.innerAdapter = adapter;
  }

  @Override public int getItemCount() {
    return headers.size() + innerAdapter.getItemCount() + footers.size();
  }

  @Override public int getItemViewType(int position) {
    if (isHeader(position)) {
      // Keys are added in order, so the key at index position is the view type of that header.
      return headers.keyAt(position);
    } else if (isFooter(position)) {
      // Example: with 2 headers and 5 inner rows, position 7 gives footer index 0.
      return footers.keyAt(position - headers.size() - innerAdapter.getItemCount());
    }
    return innerAdapter.getItemViewType(position - headers.size());
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Headers are looked up first, then footers. A type found in neither goes to the inner
    // adapter, so inner types must not collide with header keys.
    if (headers.get(viewType) != null) {
      return new CommonViewHolder(headers.get(viewType));
    } else if (footers.get(viewType) != null) {
      return new CommonViewHolder(footers.get(viewType));
    }
    return innerAdapter.onCreateViewHolder(parent, viewType);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (isHeader(position)) {
      return;
    }
    if (isFooter(position)) {
      return;
    }
    innerAdapter.onBindViewHolder(holder, position - headers.size());
  }

  // Header view types are keyed from 10000 upwards.
  public void addHeader(View view) {
    // The key is size + 10000, so the first header gets 10000 and the second gets 10001.
    headers.put(headers.size() + 10000, view);
  }

  public boolean isHeader(int position) {
    return position < headers.size();
  }

  public boolean isFooter(int position) {
    return position >= innerAdapter.getItemCount() + headers.size();
  }

  @Override public void removeAt(int position) {
    if (isHeader(position)) {
      return;
    }
    if (isFooter(position)) {
      return;
    }

    // The count taken before removal decides whether the row left or only changed.
    int innerCount = innerAdapter.getItemCount();
    ((ItemRemover) innerAdapter).removeAt(position - headers.size());
    // An inner adapter that keeps its row count (an empty row in place of its last item) changed
    // that row.
    if (innerAdapter.getItemCount() < innerCount) {
      notifyItemRemoved(position);
    } else {
      notifyItemChanged(position);
    }
  }
}
