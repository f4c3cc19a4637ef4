/*
 * Maps an item to a view type and a view type to a layout id.
 */
package com.solrodor.commonui.widget.recyclerview;

public interface ViewTypeResolver<T> {

  int typeOf(int pos, T item);

  int typeAt(int pos);
}
