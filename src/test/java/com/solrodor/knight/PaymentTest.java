package com.solrodor.knight;

import static com.solrodor.knight.MoneyTest.finishWallet;
import static com.solrodor.knight.MoneyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrodor.knight.collectpayment.CollectPaymentActivity;
import com.solrodor.knight.collectpayment.CollectPaymentDetailActivity;
import com.solrodor.knight.my.ui.RiderInfoActivity;
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity;
import com.solrodor.knight.order.ui.activity.OrderFlowActivity;
import com.solrodor.knight.order.widget.UploadPicView;
import com.solrodor.knight.supplier.ui.SupplierAgreementActivity;
import com.solrodor.knight.widget.VerificationEditView;
import com.solrodor.standin.PassState;
import com.solrodor.standin.RiderState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Delivery fee, COD goods money, credit, insured value, wallet and agreement. */
public class PaymentTest extends AppTestBase {

    // ---- delivery fee by one-pay QR code ----

    @Test
    public void theDeliveryFeeQrCodeShowsAndThePaidOrderIsPickedUp() throws Exception {
        OrderFlowActivity flow = openFlow(500);
        flow.findViewById(R.id.submitLayout).performClick();
        PopupWindow popup = payPopup();
        ImageView qr = popup.getContentView().findViewById(R.id.qrCodeImg);
        idleUntil("qr code", () -> qr.getDrawable() != null);
        Map<String, String> sent = server.lastFields("/rider/getonepaycodeurl");
        assertEquals("WX", sent.get("pay_type"));
        assertEquals("500", sent.get("unpaid_money"));
        server.rider.customerPays("A2001", true);
        idleUntil("paid code closes", () -> !popup.isShowing());
        idleUntil("picked up", flow::isFinishing);
    }

    @Test
    public void aFailedPaymentRefreshesTheQrCode() throws Exception {
        OrderFlowActivity flow = openFlow(500);
        flow.findViewById(R.id.submitLayout).performClick();
        PopupWindow popup = payPopup();
        idleUntil("qr code", () -> popup.getContentView().<ImageView>findViewById(R.id.qrCodeImg).getDrawable() != null);
        server.rider.customerPays("A2001", false);
        popup.getContentView().findViewById(R.id.queryLayout).performClick();
        idleUntil("toast", () -> "支付失败，二维码已刷新，请重试".equals(toastText()));
        idleUntil("new code", () -> "0".equals(payResult("A2001")));
    }

    // ---- delivery fee on a monthly card ----

    @Test
    public void aMonthlyCardAccountTakesTheFeeAndThePickupIsDone() throws Exception {
        OrderFlowActivity flow = openFlow(500);
        View pay = monthCardPay(flow, RiderState.MONTH_CARD);
        ((EditText) pay.findViewById(R.id.companyInputText)).setText("示例公司");
        idleUntil("account checked", () -> pay.findViewById(R.id.monthPaySubmitlayout).isEnabled());
        pay.findViewById(R.id.monthPaySubmitlayout).performClick();
        idleUntil("picked up", flow::isFinishing);
        Map<String, String> sent = server.lastFields("/rider/pickuporder");
        assertEquals(RiderState.MONTH_CARD, sent.get("customer_code"));
        assertEquals("3", sent.get("settlement_type"));
        assertEquals(8010, server.rider.order("A2001").status());
    }

    @Test
    public void anUnknownMonthlyCardAccountIsRefused() throws Exception {
        OrderFlowActivity flow = openFlow(500);
        View pay = monthCardPay(flow, "0199999999");
        ((EditText) pay.findViewById(R.id.companyInputText)).setText("示例公司");
        idleUntil("refused", () -> "月结账号不存在".equals(shown(pay, R.id.monthPayTipText)));
        View submit = pay.findViewById(R.id.monthPaySubmitlayout);
        assertTrue(!submit.isEnabled());
        // a tap, as a finger gives it: a disabled button takes it without clicking
        submit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        submit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        assertNull(server.lastFields("/rider/pickuporder"));
    }

    // ---- photos of the picked-up goods ----

    @Test
    public void aGoodsPhotoIsUploadedAndSentWithThePickup() throws Exception {
        OrderFlowActivity flow = openFlow(0);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        flow.findViewById(R.id.photoCliclView).performClick();
        Intent camera = shadowOf(flow).getNextStartedActivityForResult().intent;
        shoot(flow, camera);
        UploadPicView shot = (UploadPicView) ((ViewGroup) flow.findViewById(R.id.photoGridLayout)).getChildAt(0);
        idleUntil("photo uploaded", () -> shot.getTv_upload_status().getVisibility() == View.GONE);

        flow.findViewById(R.id.submitLayout).performClick();
        idleUntil("picked up", flow::isFinishing);
        assertTrue(server.lastFields("/rider/pickuporder").get("pic_urls").startsWith(server.url() + "/pic/"));
        assertEquals(8010, server.rider.order("A2001").status());
    }

    @Test
    public void aPickupThatNeedsAPhotoIsRefusedWithoutOne() throws Exception {
        RiderState.Ord o = server.rider.order("A2001");
        o.j.put("must_take_pickup_pic", 1);
        o.j.put("pickup_pic_num", 1);
        OrderFlowActivity flow = openFlow(0);
        flow.findViewById(R.id.submitLayout).performClick();
        assertEquals("请拍摄货品照片", toastText());
        settle();
        assertNull(server.lastFields("/rider/pickuporder"));
        assertEquals(7030, server.rider.order("A2001").status());
    }

    // ---- weight ----

    @Test
    public void aHeavierWeightRaisesTheFeeToCollect() throws Exception {
        OrderFlowActivity flow = openFlow(0);
        flow.findViewById(R.id.weightClickView).performClick();
        PopupWindow popup = popupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.inputEdit)).setText("3");
        popup.getContentView().findViewById(R.id.submitLayout).performClick();
        idleUntil("priced", () -> "3公斤".equals(text(flow, R.id.weightText)));
        assertEquals("3000", server.lastFields("/rider/getdeliveryprice").get("weight"));
        assertEquals("需收款 4元", text(flow, R.id.payNeedText));
        assertEquals("确认并收款", text(flow, R.id.submitText));
    }

    // ---- goods money of a COD order ----

    @Test
    public void payingCodGoodsMoneyOpensTheWalletAndConfirms() throws Exception {
        cod("H3001");
        NewOrderDetailActivity a = launchDetail("H3001");
        idleUntil("pay button", () -> viewWithId(a.getWindow().getDecorView(), R.id.tvPayment) != null);
        viewWithId(a.getWindow().getDecorView(), R.id.tvPayment).performClick();
        Intent pay = started(ShunShouFuActivity.class);
        assertEquals("3000.0", server.lastFields("/rider/payordergoods").get("trade_amount"));
        assertEquals("https://app.example/pay?order_id=H3001", pay.getStringExtra("url"));
        finishWallet(a, pay);
        assertTrue(dialogHolds("支付成功！"));
    }

    // ---- credit ----

    @Test
    public void creditHomeListsTheGoodsMoneyToPayBack() {
        cod("H3001");
        CollectPaymentActivity a = open(CollectPaymentActivity.class);
        idleUntil("credit", () -> "470".equals(text(a, R.id.tv_credit_ava)));
        assertEquals("500", text(a, R.id.tv_credit_total));
        assertEquals("30.0元", text(a, R.id.tv_money));
        viewWithId(a.getWindow().getDecorView(), R.id.pay).performClick();
        Intent pay = started(ShunShouFuActivity.class);
        assertEquals("H3001", server.lastFields("/rider/payordergoods").get("order_id"));
        finishWallet(a, pay);
        assertTrue(dialogHolds("支付成功！"));
    }

    @Test
    public void creditDetailListsTheGoodsMoneyTrades() {
        cod("H3001");
        CollectPaymentActivity home = open(CollectPaymentActivity.class);
        home.findViewById(R.id.tv_payment_detail).performClick();
        CollectPaymentDetailActivity a = next(CollectPaymentDetailActivity.class);
        idleUntil("row", () -> text(a, R.id.tv_order_id) != null);
        assertEquals("订单号：H3001", text(a, R.id.tv_order_id));
        assertEquals("-30.0", text(a, R.id.tv_tradeamount));
    }

    // ---- insured goods ----

    @Test
    public void aDeclaredValueAboveTheCapIsCappedWithAToast() throws Exception {
        OrderFlowActivity flow = openFlow(0);
        flow.findViewById(R.id.insuredClickView).performClick();
        idleUntil("popup", () -> popupWindow() != null);
        ViewGroup view = (ViewGroup) popupWindow().getContentView();
        TextView category = view.findViewById(R.id.categoryText);
        idleUntil("categories", () -> "文件".equals(category.getText().toString()));
        EditText input = view.findViewById(R.id.inputEdit);
        input.setText("5000");
        idleUntil("toast", () -> "文件声明价值最高1000元".equals(toastText()));
        assertEquals("1000", input.getText().toString());
    }

    // ---- wallet binding ----

    @Test
    public void bindingTheWalletOpensTheBindPageAndConfirms() {
        RiderInfoActivity a = open(RiderInfoActivity.class);
        a.findViewById(R.id.llSSFLayout).performClick();
        Intent bind = started(ShunShouFuActivity.class);
        assertEquals("https://app.example/ssfbind", bind.getStringExtra("url"));
        finishWallet(a, bind);
        assertTrue(dialogHolds("您已成功绑定，各项收支及提现请在顺手付APP查看"));
    }

    @Test
    public void anAlreadyBoundWalletOnlyToasts() {
        server.rider.rider(PassState.SEED_UID).info.put("is_ssf_binded", "1");
        RiderInfoActivity a = open(RiderInfoActivity.class);
        a.findViewById(R.id.llSSFLayout).performClick();
        idleUntil("toast", () -> "已绑定顺手付，无需再次绑定".equals(toastText()));
        settle();
        assertNull(server.lastFields("/rider/getssfbindurl"));
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    // ---- agreement ----

    @Test
    public void signingTheSupplierAgreementBindsTheSupplier() {
        SupplierAgreementActivity a = open(SupplierAgreementActivity.class);
        a.findViewById(R.id.agree_submit_text).performClick();
        idleUntil("signed", a::isFinishing);
        assertEquals("签订成功", toastText());
        assertEquals("SS" + PassState.SEED_UID, server.rider.rider(PassState.SEED_UID).info.get("settlement_supplier_id"));
    }

    @Test
    public void withoutASupplierTheNetAgreementIsSigned() {
        server.rider.rider(PassState.SEED_UID).info.put("bind_settlement_supplier_url", "");
        SupplierAgreementActivity a = open(SupplierAgreementActivity.class);
        a.findViewById(R.id.agree_submit_text).performClick();
        idleUntil("signed", a::isFinishing);
        assertEquals("签订成功", toastText());
        assertEquals("", server.rider.rider(PassState.SEED_UID).info.get("sign_net_agreement_url"));
    }

    // ---- helpers ----

    private <T extends Activity> T open(Class<T> screen) {
        signIn();
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** A finished order whose goods money (30 yuan) was collected from the customer and is still to be paid in. */
    private void cod(String id) {
        RiderState.Ord o = server.rider.order(id);
        o.j.put("get_user_amount", "30");
        o.j.put("trade_status", "1");
    }

    private NewOrderDetailActivity launchDetail(String id) {
        signIn();
        NewOrderDetailActivity.Launcher.launch(Robolectric.setupActivity(Activity.class), id, id, null, null);
        NewOrderDetailActivity a = next(NewOrderDetailActivity.class);
        ViewGroup content = a.findViewById(R.id.llOrderContent);
        idleUntil("order " + id, () -> content.getChildCount() > 0);
        return a;
    }

    /**
     * The rider at the shop of A2001 (pick-up window, no pick-up code) with this delivery fee unpaid confirms the
     * pick-up on the detail page (its slide button): the unpaid fee opens the order flow screen.
     */
    @SuppressWarnings("unchecked")
    private OrderFlowActivity openFlow(int unpaid) throws Exception {
        RiderState.Ord o = server.rider.order("A2001");
        o.j.put("order_status", 7030);
        o.j.put("need_check_pickup_code", 0);
        o.j.put("is_can_show_pickup_window", 1);
        o.j.put("unpaid_money", unpaid);
        ((Map<String, Object>) o.j.get("price_info")).put("unpaid_money", unpaid);
        slide(launchDetail("A2001"));
        return next(OrderFlowActivity.class);
    }

    /** Opens the pay popup, picks the monthly-card way from its pay methods and keys in the account digit by digit. */
    private static View monthCardPay(OrderFlowActivity flow, String account) {
        flow.findViewById(R.id.submitLayout).performClick();
        View pay = payPopup().getContentView();
        idleUntil("pay methods", () -> "寄付现结".equals(shown(pay, R.id.payMethodText)));
        pay.findViewById(R.id.payMethodLayout).performClick();
        RecyclerView methods = pay.findViewById(R.id.mRecyclerView);
        viewWithId(methods, R.id.itemNameText); // lays the rows out
        List<TextView> rows = new ArrayList<>();
        collectTexts(methods, rows);
        rows.stream().filter(t -> "寄付月结".equals(t.getText().toString())).findFirst().map(t -> (View) t.getParent()).get().performClick();
        EditText digits = ((VerificationEditView) pay.findViewById(R.id.mVerificationEditView)).getEditText();
        for (char c : account.toCharArray()) digits.setText(String.valueOf(c));
        return pay;
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static PopupWindow payPopup() {
        idleUntil("pay popup", () -> popupWindow() != null
                && popupWindow().getContentView().findViewById(R.id.qrCodeImg) != null);
        return popupWindow();
    }

    private static PopupWindow popupWindow() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private String payResult(String id) {
        return server.rider.order(id).payResult;
    }
}
