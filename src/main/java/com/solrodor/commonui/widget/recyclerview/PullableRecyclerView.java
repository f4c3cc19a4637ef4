/*
 * Adds pull gesture checks to the list layout. Before each touch event is passed on, it records
 * whether the list counts as at its top or bottom, judged from the net state and the scroll
 * position. canRefresh and canLoad combine those flags with the allow flags.
 */
package com.solrodor.commonui.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PullableRecyclerView extends NetStateRecyclerLayout implements Pullable {

  /**
   * Both start true and are updated only in dispatchTouchEvent, so canRefresh and canLoad reflect
   * the latest touch.
   */
  private boolean atTop = true;
  private boolean atBottom = true;
  private boolean allowRefresh = true;
  private boolean allowLoad = true;

  public PullableRecyclerView(Context context) {
    super(context);
  }

  public PullableRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PullableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override public boolean canRefresh() {
    return allowRefresh && atTop;
  }

  @Override public boolean canLoad() {
    return allowLoad && atBottom;
  }

  public boolean getAllowRefresh() {
    return allowRefresh;
  }

  public boolean getAllowLoad() {
    return allowLoad;
  }

  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    switch (netStateView.getNetState()) {
      // While loading or in error, neither pull is offered.
      case -1:
      case 2:
        atTop = false;
        atBottom = false;
        break;

      // The empty state offers refresh but not load.
      case 0:
        atTop = true;
        atBottom = false;
        break;

      case 1:
        // canScrollVertically(-1) is false when the list cannot move further up, meaning it is at
        // the top; 1 checks the bottom the same way.
        if (!recyclerView.canScrollVertically(-1)) {
          atTop = true;
        } else {
          atTop = false;
        }

        if (!recyclerView.canScrollVertically(1)) {
          atBottom = true;
        } else {
          atBottom = false;
        }
        break;
    }
    // Any other state leaves both flags as the previous event set them.
    return super.dispatchTouchEvent(ev);
  }

  public void setAllowLoad(boolean allowLoad) {
    this.allowLoad = allowLoad;
  }

  public void setAllowRefresh(boolean allowRefresh) {
    this.allowRefresh = allowRefresh;
  }
}
