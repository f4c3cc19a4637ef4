package com.solrodor.commonui.widget.recyclerview;

/**
 * A content view inside a PullToRefreshListener layout says whether a pull may start now.
 */
public interface Pullable {

    boolean canRefresh();

    boolean canLoad();
}
