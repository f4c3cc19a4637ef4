package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrario.ui.smartrefresh.layout.SmartRefreshLayout;
import com.solrodor.knight.arrange.ui.MyArrangeActivity;
import com.solrodor.knight.collectpayment.CollectPaymentActivity;
import com.solrodor.knight.insurance.ui.InsuranceActivity;
import com.solrodor.knight.managers.LocationUploadManager;
import com.solrodor.knight.managers.RiderManager;
import com.solrodor.knight.order.ui.activity.OrderHistoryActivity;
import com.solrodor.knight.order.widget.OrderStatusBtnView;
import com.solrodor.knight.setting.SettingActivity;
import com.solrodor.standin.PassState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** HomeActivity after sign-in: the order list, the work-status popup, tips, drawer menu, order history, the guide, the slide button. */
public class HomeTest extends AppTestBase {
    @Test
    public void homeShowsTheRiderAndHisUnfinishedOrders() {
        HomeActivity home = home();
        TextView count = home.findViewById(R.id.tv_order_num);
        idleUntil("order count", () -> "共 2 单".equals(count.getText().toString()));
        assertEquals("小休", ((TextView) home.findViewById(R.id.tv_icon_zhudian)).getText().toString());
        assertEquals("张三", ((TextView) home.findViewById(R.id.userNameTextTv)).getText().toString());
    }

    @Test
    public void withoutOrdersHomeShowsTheEmptyItemAndPullToRefreshLoadsNewOnes() {
        for (String id : new String[] {"A2001", "A2002"}) server.rider.order(id).rider = null;
        HomeActivity home = home();
        TextView count = home.findViewById(R.id.tv_order_num);
        idleUntil("empty list", () -> "共 0 单".equals(count.getText().toString()));
        assertTrue(texts(home.findViewById(R.id.mRecyclerView)).contains("暂无订单"));

        server.rider.order("A2001").rider = PassState.SEED_UID;
        ((SmartRefreshLayout) home.findViewById(R.id.mSmartRefreshLayout)).autoRefresh();
        idleUntil("refreshed list", () -> "共 1 单".equals(count.getText().toString()));
    }

    @Test
    public void goingOnDutyThroughThePopupChangesTheServerStateAndStartsLocationUpload() {
        server.rider.rider(PassState.SEED_UID).info.put("work_status", 2);
        HomeActivity home = home();
        assertFalse(LocationUploadManager.Companion.getInstance().isRegisted());
        choose(home, R.id.popup_knight_status_working_btn);
        TextView label = home.findViewById(R.id.tv_icon_zhudian);
        idleUntil("on duty", () -> "在岗".equals(label.getText().toString()));
        assertEquals("1", server.lastFields("/rider/changeworkstatus").get("work_status"));
        assertEquals(1, server.rider.rider(PassState.SEED_UID).info.get("work_status"));
        assertTrue(LocationUploadManager.Companion.getInstance().isRegisted());
    }

    @Test
    public void restingShowsWhenDutyResumes() {
        server.rider.rider(PassState.SEED_UID).info.put("work_status", 1);
        HomeActivity home = home();
        choose(home, R.id.popup_knight_status_reseting_btn);
        idleUntil("rest dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().contains("您已开始【小休】"));
        assertEquals(3, server.rider.rider(PassState.SEED_UID).info.get("work_status"));
        assertEquals("小休", ((TextView) home.findViewById(R.id.tv_icon_zhudian)).getText().toString());
    }

    @Test
    public void workStatusRefusals() {
        Map<String, Object> owed = server.rider.order("H3001").j; // goods money collected and not paid back, over the deposit
        owed.put("trade_status", "1");
        owed.put("get_user_amount", "600");
        HomeActivity home = home();
        choose(home, R.id.popup_knight_status_sleeping_btn);
        idleUntil("refusal toast", () -> "您还有未完成的订单，不能下线".equals(toastText()));
        assertEquals("2", server.lastFields("/rider/changeworkstatus").get("work_status"));
        assertEquals(3, server.rider.rider(PassState.SEED_UID).info.get("work_status"));
        assertEquals(3, RiderManager.Companion.getInstance().getRiderInfoModel().getWork_status());
        assertEquals("小休", ((TextView) home.findViewById(R.id.tv_icon_zhudian)).getText().toString());

        // going on duty with the credit used up: the dialog leads to paying the goods money back
        choose(home, R.id.popup_knight_status_working_btn);
        idleUntil("credit dialog", () -> ShadowDialog.getLatestDialog() != null && dialogText().contains("您的信用额度已用完，请先缴纳货款"));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去缴纳").performClick();
        assertEquals(CollectPaymentActivity.class.getName(), nextStarted(CollectPaymentActivity.class));
        assertEquals(3, server.rider.rider(PassState.SEED_UID).info.get("work_status"));
    }

    @Test
    public void aNoticeTipOpensItsScreen() {
        // the tip strip shows the tip queued last, and an announcement (or its absence) rearranges it: none here
        server.rider.announcements.clear();
        server.rider.rider(PassState.SEED_UID).messages.clear();
        HomeActivity home = home();
        idleUntil("announcements", () -> server.lastFields("/rider/announcelist") != null);
        settle();
        started.get(0).pause().resume(); // back in front: the rider info is refreshed; the seed policy is unpaid
        View tips = home.findViewById(R.id.tv_tip);
        // shown, not only left in the strip hidden by the announcements' clearing
        idleUntil("insurance tip", () -> tips.getVisibility() == View.VISIBLE && texts(tips).contains("您有未缴纳的保险，请及时补缴"));
        find(tips, "您有未缴纳的保险，请及时补缴").performClick();
        assertEquals(InsuranceActivity.class.getName(), nextStarted(InsuranceActivity.class));
    }

    @Test
    public void drawerMenuItemsOpenTheirScreens() {
        HomeActivity home = home();
        home.findViewById(R.id.ll_rider_menu).performClick();
        RecyclerView menu = home.findViewById(R.id.menuBottomSheetItemRv);
        idleUntil("menu items", () -> texts(menu).contains("设置"));
        find(menu, "设置").performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted(SettingActivity.class));
        home.findViewById(R.id.menuHistoryItemViewContainerLin).performClick();
        assertEquals(OrderHistoryActivity.class.getName(), nextStarted(OrderHistoryActivity.class));
        home.findViewById(R.id.menuArrangeItemViewContainerLin).performClick();
        assertEquals(MyArrangeActivity.class.getName(), nextStarted(MyArrangeActivity.class));
    }

    @Test
    public void orderHistoryListsTodaysFinishedOrders() {
        signIn();
        Activity history = open(new Intent(RuntimeEnvironment.getApplication(), OrderHistoryActivity.class), OrderHistoryActivity.class);
        View root = history.getWindow().getDecorView();
        idleUntil("finished order", () -> texts(root).contains("利泽西园"));
        String today = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(today, server.lastFields("/rider/finishlist").get("date"));
    }

    @Test
    public void theFirstStartShowsTheGuideUntilItIsDismissedOnce() {
        HomeActivity home = home();
        View guide = home.findViewById(R.id.homeGuideLayout);
        TextView know = home.findViewById(R.id.knowText);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertFalse(know.isEnabled());
        idleUntil("countdown", know::isEnabled);
        assertEquals("知道了", know.getText().toString());
        know.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        HomeActivity again = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class), HomeActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.homeGuideLayout).getVisibility());
    }

    @Test
    public void aResidentStoreRiderSlidesToStartAcceptingAndIsSentToTakeTheGoods() throws Exception {
        HomeActivity home = residentStoreHome();
        slide(home);
        TextView slideText = home.findViewById(R.id.slideRightDescText);
        idleUntil("take goods", () -> "去取货 （1单）".equals(slideText.getText().toString()));
        assertEquals("0", server.lastFields("/rider/beginacceptorder").get("is_force"));
        assertEquals(1, server.rider.rider(PassState.SEED_UID).info.get("in_shop"));
    }

    @Test
    public void startingToAcceptFarFromTheStoreAsksThenForces() throws Exception {
        moveFarFromTheShops();
        slide(residentStoreHome());
        idleForDialog("您距离门店较远，确认开始接单吗？").findViewById(R.id.ok).performClick();
        idleUntil("forced start", () -> Integer.valueOf(1).equals(server.rider.rider(PassState.SEED_UID).info.get("in_shop")));
        assertEquals("1", server.lastFields("/rider/beginacceptorder").get("is_force"));
    }

    // ---- helpers ----

    /** Home of a resident-store rider out of the shop with one accepted order: the slide button offers to start accepting. */
    private HomeActivity residentStoreHome() {
        server.rider.rider(PassState.SEED_UID).info.put("work_type", "2");
        server.rider.order("A2002").rider = null;
        HomeActivity home = home();
        TextView count = home.findViewById(R.id.tv_order_num);
        idleUntil("order count", () -> "共 1 单".equals(count.getText().toString()));
        OrderStatusBtnView button = home.findViewById(R.id.mOrderStatusView);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(home.getString(R.string.order_status_arrived_shop),
                button.<TextView>findViewById(R.id.slideRightDescText).getText().toString());
        return home;
    }

    private HomeActivity home() {
        signIn();
        return open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class), HomeActivity.class);
    }

    /** Opens the work-status popup from the drawer and picks a status. */
    private View choose(HomeActivity home, int buttonId) {
        home.findViewById(R.id.riderWorkStatusView).performClick();
        View popup = latestPopupContent();
        ((RadioButton) popup.findViewById(buttonId)).performClick();
        idleUntil("status request", () -> true);
        return popup;
    }

    private static View latestPopupContent() {
        android.widget.PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("status popup", w);
        return w.getContentView();
    }

    private String nextStarted(Class<?> expected) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                return expected.getName();
            }
        }
        return null;
    }

    private static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            View clickable = v;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            return clickable;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
