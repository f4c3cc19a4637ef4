package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solrodor.commonui.widget.TitleView;
import com.solrodor.knight.code.ui.ScanCodeActivity;
import com.solrodor.knight.order.ui.activity.InputWaybillActivity;
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity;
import com.solrodor.knight.order.ui.activity.OrderCancelActivity;
import com.solrodor.knight.order.ui.activity.OrderStatusActivity;
import com.solrodor.standin.RiderState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Order detail actions: the detail page, its slide button, code dialogs and menu. */
public class OrderActionTest extends AppTestBase {

    @Test
    public void detailShowsTheOrderAndItsNextStep() {
        NewOrderDetailActivity a = openDetail("A2001");
        assertEquals("待取货", title(a));
        assertEquals(a.getString(R.string.order_status_arrived_points), slideText(a));
    }

    @Test
    public void slidingArrivesAtTheShop() throws Exception {
        NewOrderDetailActivity a = openDetail("A2001");
        slide(a);
        idleUntil("arrived", () -> server.rider.order("A2001").status() == 7030);
        assertEquals("0", server.lastFields("/rider/arriveshoporder").get("is_force"));
        idleUntil("pickup step", () -> a.getString(R.string.order_status_confirm_pickup).equals(slideText(a)));
    }

    @Test
    public void arrivingFarFromTheShopAsksThenForces() throws Exception {
        moveFarFromTheShops();
        NewOrderDetailActivity a = openDetail("A2001");
        slide(a);
        Dialog confirm = idleForDialog("您距离商家较远，确认已到店吗？");
        confirm.findViewById(R.id.ok).performClick();
        idleUntil("forced arrival", () -> server.rider.order("A2001").status() == 7030);
        assertEquals("1", server.lastFields("/rider/arriveshoporder").get("is_force"));
    }

    @Test
    public void aWrongPickupCodeShowsTheServersErrorInTheDialog() throws Exception {
        NewOrderDetailActivity a = openDetail(arrived("A2001"));
        slide(a);
        Dialog code = idleForDialog(a.getString(R.string.fetch_code_title));
        type(code, "9999");
        TextView tip = code.findViewById(R.id.tipText);
        idleUntil("code error", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals("取货码错误，请重新输入", tip.getText().toString());
        assertEquals(7030, server.rider.order("A2001").status());
    }

    @Test
    public void theRightPickupCodePicksTheOrderUp() throws Exception {
        NewOrderDetailActivity a = openDetail(arrived("A2001"));
        slide(a);
        type(idleForDialog(a.getString(R.string.fetch_code_title)), RiderState.PICKUP_CODE);
        idleUntil("picked up", () -> server.rider.order("A2001").status() == 8010);
        idleUntil("toast", () -> a.getString(R.string.order_detail_fetch_succsess).equals(toastText()));
    }

    @Test
    public void resendingThePickupCodeSendsAnSms() throws Exception {
        NewOrderDetailActivity a = openDetail(arrived("A2001"));
        slide(a);
        Dialog code = idleForDialog(a.getString(R.string.fetch_code_title));
        code.findViewById(R.id.ruleText).performClick();
        idleUntil("call dialog", () -> ShadowDialog.getLatestDialog() != code);
        Dialog call = ShadowDialog.getLatestDialog();
        call.findViewById(R.id.sendCodeText).performClick();
        idleUntil("sms toast", () -> "已发送短信".equals(toastText()));
        assertEquals("A2001", server.lastFields("/rider/resendcode").get("order_id"));
    }

    @Test
    public void theCompleteCodeDeliversTheOrder() throws Exception {
        NewOrderDetailActivity a = openDetail("A2002");
        slide(a);
        type(idleForDialog(a.getString(R.string.send_code_title)), RiderState.COMPLETE_CODE);
        idleUntil("delivered", () -> server.rider.order("A2002").status() == 9100);
        idleUntil("page closes", a::isFinishing);
    }

    @Test
    public void cancellingWithAReasonCancelsTheOrder() {
        OrderCancelActivity c = openCancel(openDetail("A2001"));
        c.<RadioButton>findViewById(R.id.radio_btn_3).performClick();
        c.findViewById(R.id.submit_cancel_text).performClick();
        idleForDialog("提交原因后将关闭此单，并通知顾客").findViewById(R.id.ok).performClick();
        idleUntil("cancelled", () -> server.rider.order("A2001").status() == 10000);
        assertEquals("商户缺货", server.lastFields("/rider/cancelorder").get("cancel_reason"));
        idleUntil("toast", () -> "已取消，在历史订单查看".equals(toastText()));
        assertTrue(c.isFinishing());
    }

    @Test
    public void cancelSubmitWaitsForAReasonAndOtherReasonsForARemark() {
        OrderCancelActivity c = openCancel(openDetail("A2001"));
        View submit = c.findViewById(R.id.submit_cancel_text);
        assertFalse(submit.isEnabled());
        c.<RadioButton>findViewById(R.id.radio_btn_5).performClick();
        assertFalse(submit.isEnabled());
        c.<EditText>findViewById(R.id.cancel_order_input).setText("车坏了");
        assertTrue(submit.isEnabled());
    }

    @Test
    public void backingOutPutsTheOrderBackOnTheMarket() {
        NewOrderDetailActivity a = openDetail("A2001");
        menu(a, "撤回订单");
        Dialog d = ShadowDialog.getLatestDialog();
        View confirm = d.findViewById(R.id.dialog_backout_order_confirm_text);
        assertFalse(confirm.isEnabled());
        d.findViewById(R.id.radio_layout_1).performClick();
        confirm.performClick();
        idleUntil("recalled", () -> server.rider.order("A2001").rider == null);
        assertEquals("1", server.lastFields("/rider/recallorder").get("reason"));
        idleUntil("toast", () -> a.getString(R.string.order_detail_cancle_detail).equals(toastText()));
        idleUntil("page closes", a::isFinishing);
    }

    @Test
    public void aWaybillNumberEnteredByHandIsValidatedThenBound() {
        server.rider.order("A2001").j.put("show_sf_bill_id", 1);
        NewOrderDetailActivity a = openDetail("A2001");
        menu(a, "绑定运单号");
        Intent scanIntent = shadowOf(a).getNextStartedActivity();
        ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class, scanIntent).create().start().resume().get();
        scan.findViewById(R.id.inputText).performClick();
        Intent inputIntent = shadowOf(scan).getNextStartedActivity();
        InputWaybillActivity input = open(inputIntent, InputWaybillActivity.class);
        View submit = input.findViewById(R.id.mSubmitText);
        TextView tip = input.findViewById(R.id.waybillTipText);
        assertEquals("请输入运单号", tip.getText().toString());
        typeInto(input.findViewById(R.id.mVerificationEditView), "123456789012");
        idleUntil("validated", () -> "运单号有效".equals(tip.getText().toString()));
        assertTrue(submit.isEnabled());
        submit.performClick();
        Intent entered = shadowOf(input).getResultIntent();
        shadowOf(scan).receiveResult(inputIntent, Activity.RESULT_OK, entered);
        shadowOf(a).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        idleUntil("bound", () -> "123456789012".equals(server.rider.order("A2001").j.get("sf_bill_id")));
        idleUntil("toast", () -> a.getString(R.string.sf_bill_id_bind_success).equals(toastText()));
    }

    @Test
    public void aWaybillNumberInUseKeepsSubmitOff() {
        server.rider.order("H3001").j.put("sf_bill_id", "123456789012");
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputWaybillActivity.class);
        InputWaybillActivity input = open(intent, InputWaybillActivity.class);
        typeInto(input.findViewById(R.id.mVerificationEditView), "123456789012");
        TextView tip = input.findViewById(R.id.waybillTipText);
        idleUntil("validated", () -> "该运单号已被使用".equals(tip.getText().toString()));
        assertFalse(input.findViewById(R.id.mSubmitText).isEnabled());
    }

    @Test
    public void callingTheCustomerShowsTheVirtualNumberThenDialsIt() {
        server.rider.order("A2001").privacyCall = true;
        NewOrderDetailActivity a = openDetail("A2001");
        contact(a, "联系收方");
        String number = RiderState.virtualPhone("A2001");
        idleForDialog("已启用隐私保护，顾客隐私号码为：" + number).findViewById(R.id.ok).performClick();
        assertEquals("A2001", server.lastFields("/rider/getvirtualphone").get("order_id"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + number, dial.getDataString());
    }

    @Test
    public void contactingTheSenderDialsTheShop() {
        NewOrderDetailActivity a = openDetail("A2001");
        contact(a, "联系寄方");
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01064000000", dial.getDataString());
    }

    @Test
    public void theStatusLinkShowsTheOrdersTimelineNewestFirst() {
        NewOrderDetailActivity a = openDetail("A2001");
        a.findViewById(R.id.tvOrderStatus).performClick();
        OrderStatusActivity s = open(shadowOf(a).getNextStartedActivity(), OrderStatusActivity.class);
        RecyclerView list = s.findViewById(R.id.order_status_recycler_view);
        viewWithId(list, R.id.order_status_recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("骑士已接单", list.getChildAt(0).<TextView>findViewById(R.id.item_order_status_name_text).getText().toString());
        View first = list.getChildAt(1);
        assertEquals("订单已下单", first.<TextView>findViewById(R.id.item_order_status_name_text).getText().toString());
        assertEquals("订单号：A2001", first.<TextView>findViewById(R.id.item_order_status_no_text).getText().toString());
    }

    // ---- helpers ----

    /** The order at the shop already (status ARRIVED). */
    private String arrived(String id) {
        server.rider.order(id).j.put("order_status", 7030);
        return id;
    }

    private OrderCancelActivity openCancel(NewOrderDetailActivity a) {
        menu(a, "取消订单");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("A2001", intent.getStringExtra("id"));
        return Robolectric.buildActivity(OrderCancelActivity.class, intent).setup().get();
    }

    private static String title(Activity a) {
        return a.<TitleView>findViewById(R.id.mTitleView).getmMidView().getText().toString();
    }

    private static String slideText(Activity a) {
        return a.<TextView>findViewById(R.id.slideRightDescText).getText().toString();
    }

    /** Opens the title's menu popup and taps the entry with this title. */
    private static void menu(Activity a, String entry) {
        a.<TitleView>findViewById(R.id.mTitleView).getmRightView().performClick();
        choose(entry);
    }

    /** Opens the contact menu of the bottom button bar and taps the entry with this title. */
    private static void contact(Activity a, String entry) {
        a.findViewById(R.id.tvContact).performClick();
        choose(entry);
    }

    /** Taps the entry with this title in the bottom select popup that just opened. */
    private static void choose(String entry) {
        idleUntil("menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(R.id.popup_bottom_select_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (entry.equals(item.<TextView>findViewById(R.id.item_map_name_text).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }
    /** Types the code into the code dialog's box, one key at a time. */
    private static void type(Dialog codeDialog, String code) {
        typeInto(codeDialog.findViewById(R.id.mVerificationEditView), code);
    }

    private static void typeInto(View verificationEditView, String text) {
        EditText et = verificationEditView.findViewById(R.id.et);
        for (char c : text.toCharArray()) {
            et.append(String.valueOf(c));
        }
        idleUntil("typed", () -> true);
    }

}
