/*
 * Lets a wrapping adapter pass a row removal down to the adapter it wraps.
 */
package com.solrodor.commonui.widget.recyclerview;

public interface ItemRemover {
  void removeAt(int position);
}
