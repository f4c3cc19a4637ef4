/*
 * Shows rows built from several layouts. The resolver gives each item a view type, and
 * onCreateViewHolder asks it which layout to inflate for that type.
 */
package com.solrodor.commonui.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class MultiTypeAdapter<E> extends BaseListAdapter<E> {

  private ViewTypeResolver<E> typeResolver;

  public MultiTypeAdapter(Context context, ViewTypeResolver<E> typeResolver) {
    // No single layout applies, so -1 is passed as the layout id; onCreateViewHolder below never
    // reads it.
    super(context, -1);
    this.typeResolver = typeResolver;
  }

  @Override
  public int getItemViewType(int position) {
    return typeResolver.typeOf(position, data.get(position));
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // typeAt receives a type produced by typeOf and must return a layout resource id.
    int layoutId = typeResolver.typeAt(viewType);
    return CommonViewHolder.Factory.createFromLayout(context, layoutId, parent);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
  }
}
