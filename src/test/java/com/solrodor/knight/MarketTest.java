package com.solrodor.knight;

import static com.solrodor.knight.HomeTest.find;
import static com.solrodor.knight.HomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.solrodor.knight.global.GlobalOrderActivity;
import com.solrodor.knight.managers.OrderListManager;
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity;
import com.solrodor.knight.order.ui.activity.OrderMarketActivity;
import com.solrodor.knight.order.ui.activity.OrderMarketSearchActivity;
import com.solrodor.polling.PollingService;
import com.solrodor.standin.PassState;
import com.solrodor.standin.RiderState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** The order market (list, search, grab, detail) and the confirm popup for new and cancelled orders. */
public class MarketTest extends AppTestBase {
    @Test
    public void theMarketListsOpenOrdersAndGoesOnDuty() {
        Activity market = market();
        View list = market.findViewById(R.id.recyclerview);
        idleUntil("market order", () -> texts(list).contains("望京西园三区"));
        assertFalse(texts(list).contains("将台路5号")); // the other market type
        assertEquals(View.VISIBLE, market.findViewById(R.id.tvWorking).getVisibility());
        market.findViewById(R.id.tvWorking).performClick();
        idleUntil("on duty toast", () -> "上岗成功".equals(toastText()));
        assertEquals(1, server.rider.rider(PassState.SEED_UID).info.get("work_status"));
        assertEquals(View.GONE, market.findViewById(R.id.tvWorking).getVisibility());
    }

    @Test
    public void searchNeedsFourDigitsAndFindsOrdersByPhoneTail() {
        Map<String, Object> o = RiderState.order("M1003", 6000, "望京店", 39.9960, 116.4740, "郑先生", "望京东园", 40.0, 116.48, 700);
        o.put("user_phone", "13912345678");
        server.rider.addMarketOrder(o);
        signIn();
        Activity search = open(new Intent(RuntimeEnvironment.getApplication(), OrderMarketSearchActivity.class)
                .putExtra("hint", ""), OrderMarketSearchActivity.class);
        EditText field = search.findViewById(R.id.et_search);
        field.requestFocus();
        shadowOf(search).setCurrentFocus(field); // Robolectric keeps the activity's focus apart from the view's
        enter(field);
        assertEquals("请输入有效文本", toastText());
        field.setText("56");
        enter(field);
        assertEquals("请输入手机号后四位", toastText());
        settle(); // a search wrongly sent has time to arrive
        assertNull(server.lastFields("/rider/grablist"));

        field.setText("5678");
        enter(field);
        View list = search.findViewById(R.id.recyclerview);
        idleUntil("found order", () -> texts(list).contains("望京东园"));
        assertFalse(texts(list).contains("望京西园三区"));
        assertEquals("5678", server.lastFields("/rider/grablist").get("search_number"));
    }

    @Test
    public void theMarketsPollShowsTheNewOrderTipForANewOrderOnly() {
        Activity market = market();
        idleUntil("market order", () -> texts(market.findViewById(R.id.recyclerview)).contains("望京西园三区"));
        poll();
        idleUntil("poll", () -> "2".equals(server.lastFields("/rider/grablist").get("type")));
        settle();
        assertEquals(View.GONE, market.findViewById(R.id.tvNewOrderTip).getVisibility()); // nothing new

        Activity again = open(new Intent(RuntimeEnvironment.getApplication(), OrderMarketActivity.class), OrderMarketActivity.class);
        idleUntil("market order", () -> texts(again.findViewById(R.id.recyclerview)).contains("望京西园三区"));
        server.rider.addMarketOrder(RiderState.order("M1003", 6000, "望京店", 39.9960, 116.4740, "郑先生", "望京东园", 40.0, 116.48, 700));
        poll();
        idleUntil("new-order tip", () -> again.findViewById(R.id.tvNewOrderTip).getVisibility() == View.VISIBLE);
    }

    @Test
    public void grabbingAnOrderTakesItForTheRider() {
        server.rider.rider(PassState.SEED_UID).info.put("work_status", 1);
        Activity market = market();
        View list = market.findViewById(R.id.recyclerview);
        idleUntil("market order", () -> texts(list).contains("望京西园三区"));
        submit(list);
        idleUntil("grab toast", () -> "接单成功".equals(toastText()));
        assertEquals(PassState.SEED_UID, server.rider.order("M1001").rider);
        idleUntil("card removed", () -> !texts(list).contains("望京西园三区"));
    }

    @Test
    public void anOrderGrabbedMeanwhileLeavesTheMarketWithoutSuccess() {
        server.rider.rider(PassState.SEED_UID).info.put("work_status", 1);
        Activity market = market();
        View list = market.findViewById(R.id.recyclerview);
        idleUntil("market order", () -> texts(list).contains("望京西园三区"));
        server.rider.order("M1001").rider = RiderState.OTHER_UID;
        submit(list);
        idleUntil("refusal toast", () -> "手慢了，订单已被抢".equals(toastText()));
        idleUntil("card removed", () -> !texts(list).contains("望京西园三区"));
        assertEquals(RiderState.OTHER_UID, server.rider.order("M1001").rider);
    }

    @Test
    public void aMarketCardOpensTheOrderDetail() {
        Activity market = market();
        View list = market.findViewById(R.id.recyclerview);
        idleUntil("market order", () -> texts(list).contains("望京西园三区"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        card(list).performClick();
        idleUntil("detail", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewOrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("M1001", server.lastFields("/rider/getorderdetail").get("order_id"));
    }

    @Test
    public void aNewOrderIsConfirmedInThePopup() {
        server.rider.giveOrder(PassState.SEED_UID, RiderState.order("N5001", 7020, "望京店", 39.9960, 116.4740, "钱女士", "望京南湖", 40.0, 116.47, 600));
        Activity popup = confirmPopup();
        View confirm = find(popup.getWindow().getDecorView(), "接单");
        assertNotNull(confirm);
        confirm.performClick();
        idleUntil("confirmed", () -> server.rider.rider(PassState.SEED_UID).confirm.get("new").isEmpty());
        assertEquals("N5001,", server.lastFields("/rider/msgread").get("new_order_ids"));
        idleUntil("popup closed", popup::isFinishing);
    }

    @Test
    public void aCancelledOrderIsAcknowledgedInThePopup() {
        server.rider.cancelOrder("A2001", "用户取消");
        Activity popup = confirmPopup();
        assertTrue(texts(popup.getWindow().getDecorView()).contains("取消单 （共1单）"));
        find(popup.getWindow().getDecorView(), "知道了").performClick();
        idleUntil("acknowledged", () -> server.rider.rider(PassState.SEED_UID).confirm.get("cancel").isEmpty());
        assertEquals("A2001,", server.lastFields("/rider/msgread").get("cancel_order_ids"));
    }

    // ---- helpers ----

    private Activity market() {
        signIn();
        return open(new Intent(RuntimeEnvironment.getApplication(), OrderMarketActivity.class), OrderMarketActivity.class);
    }

    /** Home loads the list with orders waiting for confirmation and opens GlobalOrderActivity. */
    private Activity confirmPopup() {
        signIn();
        open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class), HomeActivity.class);
        Intent[] next = new Intent[1];
        idleUntil("confirm popup", () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent().getClassName().equals(GlobalOrderActivity.class.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        assertTrue(OrderListManager.Companion.getInstance().hasConfirmContent());
        return open(next[0], GlobalOrderActivity.class);
    }

    /** Half a minute on: the market's poll (id 4) starts the polling service, which is run as Android would. */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getIntExtra("pollingID", -1) == 4) Robolectric.buildService(PollingService.class, i).create().startCommand(0, 0);
        }
    }

    private static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idleUntil("key", () -> true);
    }

    /** The first order card in the list. */
    private static View card(View list) {
        View v = find(list, "望京西园三区");
        while (!(v instanceof com.solrodor.knight.order.widget.OrderGrabCardView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the card's grab button and confirms the dialog. */
    private static void submit(View list) {
        card(list).findViewById(R.id.orderSubmitView).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("confirm dialog", d);
        assertTrue(texts(d.getWindow().getDecorView()).contains("确定要接此单吗？"));
        find(d.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.ok)).performClick();
    }
}
