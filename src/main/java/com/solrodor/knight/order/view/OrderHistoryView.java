/*
 * Callbacks through which OrderHistoryPresenter gives a screen its loaded order history or reports
 * a failed load.
 */
package com.solrodor.knight.order.view;

import com.solrodor.knight.models.OrderHistoryModel;
import com.solrodor.knight.net.MotherModel;

public interface OrderHistoryView {
    void onHistoryLoaded(MotherModel<OrderHistoryModel> history);
    void onHistoryError();
}
