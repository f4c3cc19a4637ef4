package com.solrodor.commonui.widget.recyclerview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds items from data into CommonViewHolder rows. data is never null. The list handed to the
 * constructor or to setData is kept as given, so later changes by the caller show through.
 */
public abstract class BaseListAdapter<E> extends RecyclerView.Adapter implements ItemRemover {
  protected Context context;
  protected List<E> data;
  protected LayoutInflater inflater;
  protected View emptyView;
  protected int layoutId;

  public BaseListAdapter(Context ctx, int layoutId) {
    context = ctx;
    inflater = LayoutInflater.from(context);
    this.layoutId = layoutId;
    this.data = new ArrayList<>();
  }

  public BaseListAdapter(Context ctx, int layoutId, List<E> data) {
    this(ctx, layoutId);

    if (data == null) {
      this.data = new ArrayList<>();
    } else {
      this.data = data;
    }
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  /**
   * Returns -1 for every item. getItemId(position) returns this value, so override it to give ids.
   */
  public long itemIdOf(E item) {
    return -1;
  }

  /**
   * Without emptyView, every row is inflated from layoutId. With one, each row gets a new instance
   * of emptyView's class built through its public (Context) constructor. If that fails, an
   * IllegalStateException carrying the cause is thrown.
   */
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (emptyView == null) {
      return CommonViewHolder.Factory.createFromLayout(context, layoutId, parent);
    }

    // When there is a empty view, we should create a instance of the empty view.
    View emptyViewInst = null;
    Constructor viewConstructor;
    try {
      viewConstructor = emptyView.getClass().getConstructor(Context.class);
      viewConstructor.setAccessible(true);
      emptyViewInst = (View)viewConstructor.newInstance(context);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create an instance of " + emptyView.getClass().getName(), e);
    }

    return CommonViewHolder.Factory.wrapView(emptyViewInst);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // bindItem's position argument receives getItemViewType(position), not the index. The index arrives as
    // dataIndex.
    bindItem((CommonViewHolder) holder, data.get(position), getItemViewType(position),position);
  }

  public abstract void bindItem(@NonNull CommonViewHolder holder, @NonNull E item, int position,int dataIndex);

  public List<E> getData() {
    return data;
  }

  public void setData(List<E> data) {
    this.data = (data == null) ? new ArrayList<E>() : data;
    notifyDataSetChanged();
  }

  public void setItems(List<E> items) {
    setData(items);
  }

  /**
   * The list the rows are bound from, e.g. to look at an item's neighbours.
   */
  public List<E> getMGroup() {
    return data;
  }

  @Override
  public long getItemId(int position) {
    return itemIdOf(data.get(position));
  }

  /**
   * null is ignored. Items are appended to the current list, which may be the caller's own list.
   */
  public void addData(List<E> data) {
    if (data != null) {
      this.data.addAll(data);
      notifyDataSetChanged();
    }
  }

  /**
   * position indexes data directly. An index outside the list makes List.remove throw.
   */
  @Override public void removeAt(int position) {
    this.data.remove(position);
    this.notifyItemRemoved(position);
  }
}
