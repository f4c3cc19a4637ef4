package com.evrario.ui.smartrefresh.layout.listener

import com.evrario.ui.smartrefresh.layout.api.RefreshLayout

interface OnRefreshListener {

    /**
     * Called once per refresh; the layout stays refreshing until finishRefresh() is called.
     */
    fun onRefresh(refreshLayout: RefreshLayout)
}
