package com.solrodor.commonui.widget.recyclerview;

import android.content.Context;
import android.support.v4.e.n;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Headers come first, then inner rows, then footers. With 2 headers and 5 inner rows, positions
 * 0-1 are headers, 2-6 map to inner 0-4, and 7 and above are footers.
 */
public class HeaderFooterAdapter extends RecyclerView.a implements ItemRemover {
  private Context context;
  private n<View> headers = new n<>();
  private n<View> footers = new n<>();

  private RecyclerView.a innerAdapter;

  public HeaderFooterAdapter(Context context, RecyclerView.a adapter) {
    this.context = context;
    this.innerAdapter = adapter;
  }

  @Override public int a() {
    return headers.b() + innerAdapter.a() + footers.b();
  }

  @Override public int a(int position) {
    if (isHeader(position)) {
      return headers.d(position);
    } else if (isFooter(position)) {
      return footers.d(position - headers.b() - innerAdapter.a());
    }
    return innerAdapter.a(position - headers.b());
  }

  /**
   * Header and footer keys are checked first, so an inner type equal to a header key gets the
   * header view.
   */
  @Override public RecyclerView.v a(ViewGroup parent, int viewType) {
    if (headers.a(viewType) != null) {
      return new CommonViewHolder(headers.a(viewType));
    } else if (footers.a(viewType) != null) {
      return new CommonViewHolder(footers.a(viewType));
    }
    return innerAdapter.a(parent, viewType);
  }

  /**
   * Header and footer rows hold fixed views and are never bound.
   */
  @Override public void a(RecyclerView.v holder, int position) {
    if (isHeader(position)) {
      return;
    }
    if (isFooter(position)) {
      return;
    }
    innerAdapter.a(holder, position - headers.b());
  }

  // Header view types are keyed from 10000 upwards.
  public void addHeader(View view) {
    // The key is the header count plus 10000, so the first header gets 10000 and the second 10001.
    headers.b(headers.b() + 10000, view);
  }

  public boolean isHeader(int position) {
    return position < headers.b();
  }

  public boolean isFooter(int position) {
    return position >= innerAdapter.a() + headers.b();
  }

  /**
   * Header and footer positions are ignored. Inner rows are removed at the position minus the
   * header count.
   */
  @Override public void removeAt(int position) {
    if (isHeader(position)) {
      return;
    }
    if (isFooter(position)) {
      return;
    }

    ((ItemRemover) innerAdapter).removeAt(position - headers.b());
    c(position);
  }
}
