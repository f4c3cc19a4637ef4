package com.evrario.ui.smartrefresh.layout.api

import com.evrario.ui.smartrefresh.layout.header.RotateLoadingHeader
import com.evrario.ui.smartrefresh.layout.listener.OnRefreshListener

/**
 * A pull-to-refresh container, as handed to its OnRefreshListener.
 */
interface RefreshLayout {

    fun setEnableRefresh(enabled: Boolean)

    fun setEnableLoadMore(enabled: Boolean)

    fun setRefreshHeader(header: RotateLoadingHeader)

    fun setOnRefreshListener(listener: OnRefreshListener)

    /**
     * Ends the refreshing state: the header stops its animation and slides back out of sight.
     */
    fun finishRefresh()

    /**
     * Shows the header and starts a refresh as if the user had pulled.
     */
    fun autoRefresh()
}
