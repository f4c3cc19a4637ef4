/*
 * Callbacks an order-action screen implements to get the results of loading an order, cancelling
 * it, transferring it, fetching a pay URL and checking or refreshing a bill id. It also has hooks
 * for loading start and finish and for error and toast messages. Results arrive in the MotherModel
 * envelope with its errno and errmsg.
 */
package com.solrodor.knight.order.view;

import com.solrodor.knight.models.CheckBillIdModel;
import com.solrodor.knight.models.Order;
import com.solrodor.knight.models.OrderTransferModel;
import com.solrodor.knight.models.PayUrlModel;
import com.solrodor.knight.net.MotherModel;

public interface OrderActionView {
    void onOrderLoaded(MotherModel<Order> order);
    void showError(String message);
    void showToast(String message);
    void onLoadingStart();
    void onLoadingFinish();
    void onCancelOrderResult(MotherModel<String> result);
    void onTransferResult(MotherModel<OrderTransferModel> result);
    void onPayUrlLoaded(MotherModel<PayUrlModel> model);
    void onCheckBillIdLoaded(MotherModel<CheckBillIdModel> result);
    void onCheckBillIdRefreshed(MotherModel<CheckBillIdModel> result);
}
