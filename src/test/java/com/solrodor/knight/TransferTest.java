package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrodor.commonui.widget.TitleView;
import com.solrodor.knight.global.GlobalOrderActivity;
import com.solrodor.knight.managers.OrderListManager;
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity;
import com.solrodor.knight.order.ui.activity.OrderTransferReasonActivity;
import com.solrodor.knight.order.ui.activity.OrderTransferRiderActivity;
import com.solrodor.knight.order.ui.activity.OrderTransferRuleActivity;
import com.solrodor.standin.PassState;
import com.solrodor.standin.RiderState;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Transfer: hand an order to another rider, its rules, cancel it, accept or refuse one handed to me. */
public class TransferTest extends AppTestBase {

    @Test
    public void transferringAnOrderSendsItToTheChosenRider() {
        NewOrderDetailActivity detail = openDetail("A2001");
        menu(detail, "我要转单");
        Intent reasonIntent = idleForStart(detail);
        OrderTransferReasonActivity reason = Robolectric.buildActivity(OrderTransferReasonActivity.class, reasonIntent).setup().get();
        View reasonRow = row(reason.findViewById(R.id.mRecyclerView), R.id.item_order_transfer_reason_text, "车辆故障");
        reasonRow.performClick();
        OrderTransferRiderActivity riders = Robolectric.buildActivity(OrderTransferRiderActivity.class,
                shadowOf(reason).getNextStartedActivity()).setup().get();
        RecyclerView list = findRecycler(riders.findViewById(R.id.mRecyclerView));
        idleUntil("riders", () -> row(list, R.id.item_order_transfer_rider_name_text, "李四") != null);
        row(list, R.id.item_order_transfer_rider_name_text, "李四").findViewById(R.id.item_order_transfer_layout).performClick();
        idleForDialog("确认转单").findViewById(R.id.ok).performClick();
        idleUntil("transfer sent", () -> RiderState.OTHER_UID.equals(server.rider.order("A2001").transferTo));
        assertEquals("车辆故障", server.lastFields("/rider/starttransferorder").get("reason"));
        idleUntil("toast", () -> "转单已发送".equals(toastText()));
    }

    @Test
    public void riderSearchNeedsTheLastFourDigits() {
        OrderTransferRiderActivity riders = riderChoice();
        EditText search = riders.findViewById(R.id.mSearchInputEdit);
        search.setText("01");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入手机号后四位搜索骑士", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(server.lastFields("/rider/searchtransferrider"));
        search.setText("0001");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil("search", () -> server.lastFields("/rider/searchtransferrider") != null);
        assertEquals("0001", server.lastFields("/rider/searchtransferrider").get("phone_number"));
    }

    @Test
    public void theRulesPageShowsTheRulesAndCloses() {
        OrderTransferRiderActivity riders = riderChoice();
        riders.<TitleView>findViewById(R.id.titleView).getmRightView().performClick();
        OrderTransferRuleActivity rules = next(OrderTransferRuleActivity.class);
        assertTrue(PushTest.shows(rules.getWindow().getDecorView(), "转单规则"));
        assertTrue(PushTest.shows(rules.getWindow().getDecorView(), "只能转给在岗或小休的骑士"));
        rules.findViewById(R.id.mCloseImg).performClick();
        assertTrue(rules.isFinishing());
    }

    @Test
    public void anOrderAlreadyInTransferCannotBeTransferredAgain() {
        server.rider.offerTransfer("A2001", RiderState.OTHER_UID);
        NewOrderDetailActivity detail = openDetail("A2001");
        menu(detail, "我要转单");
        idleUntil("refusal", () -> "请勿重复转单".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancellingAPendingTransferKeepsTheOrder() {
        server.rider.offerTransfer("A2001", RiderState.OTHER_UID);
        NewOrderDetailActivity detail = openDetail("A2001");
        assertEquals("等待 李四 接单", detail.<TextView>findViewById(R.id.waiteText).getText().toString());
        detail.findViewById(R.id.cancelLayout).performClick();
        idleForDialog("是要取消转单吗？").findViewById(R.id.ok).performClick();
        idleUntil("cancelled", () -> server.rider.order("A2001").transferTo == null);
        idleUntil("toast", () -> "转单已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PassState.SEED_UID, server.rider.order("A2001").rider);
    }

    @Test
    public void acceptingAnIncomingTransferTakesTheOrder() {
        GlobalOrderActivity popup = openIncoming("T4001");
        viewWithId(popup.getWindow().getDecorView(), R.id.layout_accept).performClick();
        idleUntil("accepted", () -> PassState.SEED_UID.equals(server.rider.order("T4001").rider));
        assertNull(server.rider.order("T4001").transferTo);
    }

    @Test
    public void refusingAnIncomingTransferLeavesItWithTheSender() {
        GlobalOrderActivity popup = openIncoming("T4001");
        viewWithId(popup.getWindow().getDecorView(), R.id.tv_refuse).performClick();
        idleUntil("refused", () -> server.rider.order("T4001").transferTo == null);
        assertEquals(RiderState.OTHER_UID, server.rider.order("T4001").rider);
    }

    @Test
    public void acceptingATransferTheSenderWithdrewMarksItWithdrawn() {
        GlobalOrderActivity popup = openIncoming("T4001");
        server.rider.order("T4001").transferTo = null;
        viewWithId(popup.getWindow().getDecorView(), R.id.layout_accept).performClick();
        idleUntil("withdrawn", () -> viewWithId(popup.getWindow().getDecorView(), R.id.tv_title) != null
                && ((TextView) viewWithId(popup.getWindow().getDecorView(), R.id.tv_title)).getText().toString().endsWith("被撤销"));
        assertEquals(RiderState.OTHER_UID, server.rider.order("T4001").rider);
    }

    // ---- helpers ----


    /** Another rider offers me his order; the order list picks it up and the confirm popup opens on it. */
    private GlobalOrderActivity openIncoming(String id) {
        signIn();
        server.rider.offerTransfer(id, PassState.SEED_UID);
        OrderListManager.Companion.getInstance().updateOrderList();
        idleUntil("offer listed", () -> OrderListManager.Companion.getInstance().getPool().get("new_transfer") != null
                && !OrderListManager.Companion.getInstance().getPool().get("new_transfer").isEmpty());
        GlobalOrderActivity a = Robolectric.buildActivity(GlobalOrderActivity.class).setup().get();
        idleUntil("offer row", () -> viewWithId(a.getWindow().getDecorView(), R.id.layout_accept) != null);
        return a;
    }

    private static Intent idleForStart(Activity a) {
        Intent[] next = new Intent[1];
        idleUntil("next screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void menu(Activity a, String entry) {
        a.<TitleView>findViewById(R.id.mTitleView).getmRightView().performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(R.id.popup_bottom_select_recycler_view);
        View item = row(list, R.id.item_map_name_text, entry);
        if (item == null) throw new AssertionError("no menu entry " + entry);
        item.performClick();
    }

    /** Lays the list out and returns the row whose text view holds this text. */
    private static View row(RecyclerView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The rider-choice screen of order A2001, as the reason screen starts it. */
    private OrderTransferRiderActivity riderChoice() {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderTransferRiderActivity.class)
                .putExtra("reason", "车辆故障").putExtra("status", "7020").putExtra("orderid", "A2001");
        return Robolectric.buildActivity(OrderTransferRiderActivity.class, intent).setup().get();
    }
}
