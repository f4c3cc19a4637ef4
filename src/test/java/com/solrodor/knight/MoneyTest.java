package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solrodor.commonui.widget.TitleView;
import com.solrodor.knight.deposit.ui.DepositActivity;
import com.solrodor.knight.deposit.ui.DepositListActivity;
import com.solrodor.knight.deposit.ui.DepositRechargeActivity;
import com.solrodor.knight.deposit.ui.DepositWithDrawActivity;
import com.solrodor.knight.global.RuleActivity;
import com.solrodor.knight.income.ui.IncomeActivity;
import com.solrodor.knight.income.ui.MonthIncomeActivity;
import com.solrodor.knight.insurance.ui.InsuranceActivity;
import com.solrodor.knight.insurance.ui.InsuranceListActivity;
import com.solrodor.standin.PassState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/** Income, deposit and insurance. */
public class MoneyTest extends AppTestBase {

    // ---- income ----

    @Test
    public void incomeHomeShowsTodaysIncome() {
        IncomeActivity a = open(IncomeActivity.class);
        TextView income = a.findViewById(R.id.incomeText);
        idleUntil("income", () -> "8.5".equals(income.getText().toString()));
        assertEquals("今天共1单", a.<TextView>findViewById(R.id.orderCountText).getText().toString());
        a.findViewById(R.id.ruleImg).performClick();
        assertEquals("https://rules.example/incomerules", started(RuleActivity.class).getStringExtra("url"));
    }

    @Test
    public void theAwardIconListsTheRidersRewards() {
        Map<String, Object> reward = new LinkedHashMap<>();
        reward.put("subject", "1");
        reward.put("amount", 1250);
        reward.put("subject_desc", "冲单奖励");
        reward.put("subject_tip", "完成10单");
        reward.put("date", "20240305");
        server.rider.rider(PassState.SEED_UID).rewards.add(reward);
        IncomeActivity a = open(IncomeActivity.class);
        a.findViewById(R.id.awardImg).performClick();
        idleUntil("popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("冲单奖励", ((TextView) viewWithId(popup, R.id.item_award_name)).getText().toString());
        assertEquals("12.5", ((TextView) viewWithId(popup, R.id.item_award_price)).getText().toString()
                + ((TextView) viewWithId(popup, R.id.item_award_decimal_price)).getText().toString());
        assertEquals("03-05", ((TextView) viewWithId(popup, R.id.item_award_time)).getText().toString());
    }

    @Test
    public void noRewardsToastsInsteadOfThePopup() {
        IncomeActivity a = open(IncomeActivity.class);
        a.findViewById(R.id.awardImg).performClick();
        idleUntil("toast", () -> "暂无奖励金".equals(toastText()));
    }

    @Test
    public void monthIncomeShowsThisMonthsOrdersAndAmount() {
        IncomeActivity income = open(IncomeActivity.class);
        income.findViewById(R.id.monthIncomeLayout).performClick();
        Activity a = next(MonthIncomeActivity.class);
        TextView count = a.findViewById(R.id.mCurrentCountTv);
        idleUntil("month", () -> "1单".equals(count.getText().toString()));
        assertEquals("8.5", a.<TextView>findViewById(R.id.mCurrentPriceTv).getText().toString());
    }

    // ---- deposit ----

    @Test
    public void depositHomeShowsTheAmount() {
        DepositActivity a = openDeposit();
        assertEquals("查看保证金说明", a.<TextView>findViewById(R.id.mDepositTipTv).getText().toString());
    }

    @Test
    public void depositDetailListsTheTrades() {
        Map<String, Object> trade = new LinkedHashMap<>();
        trade.put("type", "2");
        trade.put("amount", 7550);
        trade.put("trade_status", 1);
        trade.put("trade_time", System.currentTimeMillis() / 1000);
        server.rider.rider(PassState.SEED_UID).deposits.add(trade);
        DepositActivity deposit = openDeposit();
        deposit.<TitleView>findViewById(R.id.titleView).getmRightView().performClick();
        Activity a = next(DepositListActivity.class);
        idleUntil("row", () -> text(a, R.id.item_deposit_list_name_tv) != null);
        assertEquals("提现", text(a, R.id.item_deposit_list_name_tv));
        assertEquals("-75.5", text(a, R.id.item_deposit_list_price_tv));
    }

    @Test
    public void withdrawSendsCentsAndTheDepositScreenSaysItIsPending() {
        DepositActivity deposit = openDeposit();
        deposit.findViewById(R.id.mDepositWithDraw).performClick();
        Intent withdraw = started(DepositWithDrawActivity.class);
        DepositWithDrawActivity a = build(DepositWithDrawActivity.class, withdraw);
        type(a, "100");
        a.findViewById(R.id.mLoadingStateLayout).performClick();
        idleUntil("withdrawn", a::isFinishing);
        assertEquals("10000.0", server.lastFields("/rider/withdrawdeposit").get("withdraw_amount"));
        assertEquals(40000, server.rider.rider(PassState.SEED_UID).deposit);
        shadowOf(deposit).receiveResult(withdraw, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertTrue(dialogHolds("提取申请正在处理，预计审核通过后次日12点后汇入您的顺手付账户"));

        // An amount with two decimals is sent as whole cents.
        DepositWithDrawActivity again = build(DepositWithDrawActivity.class, withdraw);
        type(again, "0.29");
        again.findViewById(R.id.mLoadingStateLayout).performClick();
        idleUntil("withdrawn again", again::isFinishing);
        assertEquals("29.0", server.lastFields("/rider/withdrawdeposit").get("withdraw_amount"));
    }

    @Test
    public void moreThanTheDepositShowsTheTipAndKeepsSubmitOff() {
        DepositWithDrawActivity a = openWithdraw(openDeposit());
        type(a, "600");
        assertEquals(a.getString(R.string.deposit_withdraw_tip_3), a.<TextView>findViewById(R.id.mTipTv).getText().toString());
        assertFalse(a.findViewById(R.id.mLoadingStateLayout).isEnabled());
    }

    @Test
    public void leavingLessThanTheLimitAsksFirst() {
        DepositWithDrawActivity a = openWithdraw(openDeposit());
        type(a, "300");
        a.findViewById(R.id.mLoadingStateLayout).performClick();
        idleUntil("confirm", () -> dialogHolds(a.getString(R.string.deposit_withdraw_tip_4, "300")));
        assertNull(server.lastFields("/rider/withdrawdeposit"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idleUntil("withdrawn", a::isFinishing);
        assertEquals(20000, server.rider.rider(PassState.SEED_UID).deposit);
    }

    @Test
    public void aRefusedWithdrawalShowsTheServersMessage() {
        DepositWithDrawActivity a = openWithdraw(openDeposit());
        server.rider.rider(PassState.SEED_UID).deposit = 10000;
        type(a, "200");
        a.findViewById(R.id.mLoadingStateLayout).performClick();
        idleUntil("refusal", () -> dialogHolds("可提现金额不足"));
        assertTrue(dialogHolds("提取失败"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void rechargePaysInTheWalletPageAndTheDepositScreenConfirms() {
        DepositActivity deposit = openDeposit();
        deposit.findViewById(R.id.mDepositRecharge).performClick();
        Intent recharge = started(DepositRechargeActivity.class);
        DepositRechargeActivity a = build(DepositRechargeActivity.class, recharge);
        a.findViewById(R.id.rechargeSubmitTv).performClick();
        Intent pay = started(ShunShouFuActivity.class);
        assertEquals("https://app.example/pay?deposit=" + PassState.SEED_UID, pay.getStringExtra("url"));
        finishWallet(a, pay);
        assertTrue(a.isFinishing());
        shadowOf(deposit).receiveResult(recharge, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertTrue(dialogHolds("充值成功！"));
    }

    // ---- insurance ----

    @Test
    public void insuranceHomeShowsTodaysPolicyAndTheUnpaidTip() {
        InsuranceActivity a = open(InsuranceActivity.class);
        TextView number = a.findViewById(R.id.mInsuranceNumTv);
        idleUntil("policy", () -> "保单号： I1".equals(number.getText().toString()));
        assertEquals("今日已购买保单", a.<TextView>findViewById(R.id.mInsuranceStateTv).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mInsuranceTipLayout).getVisibility());
    }

    @Test
    public void payingAnUnpaidPolicyOpensTheWalletAndConfirms() {
        InsuranceActivity home = open(InsuranceActivity.class);
        home.findViewById(R.id.mInsuranceTipLayout).performClick();
        InsuranceListActivity a = next(InsuranceListActivity.class);
        idleUntil("row", () -> text(a, R.id.item_insurance_list_name_tv) != null);
        viewWithId(a.findViewById(R.id.mRecyclerView), R.id.item_insurance_list_pay_tv).performClick();
        Intent pay = started(ShunShouFuActivity.class);
        assertEquals("I1", server.lastFields("/rider/afterpayinsurance").get("insurance_id"));
        assertEquals("https://app.example/pay?insurance_id=I1", pay.getStringExtra("url"));
        finishWallet(a, pay);
        assertTrue(dialogHolds("补缴成功！"));
    }

    // ---- helpers ----

    /** Signs in and starts a screen as the drawer does. */
    private <T extends Activity> T open(Class<T> screen) {
        signIn();
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private DepositActivity openDeposit() {
        DepositActivity a = open(DepositActivity.class);
        TextView amount = a.findViewById(R.id.mDepositMoneyTv);
        idleUntil("deposit", () -> "500".equals(amount.getText().toString()));
        return a;
    }

    private DepositWithDrawActivity openWithdraw(DepositActivity deposit) {
        deposit.findViewById(R.id.mDepositWithDraw).performClick();
        return next(DepositWithDrawActivity.class);
    }

    /**
     * Runs the wallet page on the started intent and lets it end the way the pay page does (it loads the websdk
     * finish link), then hands its result back to the caller.
     */
    static void finishWallet(Activity caller, Intent pay) {
        ShunShouFuActivity wallet = Robolectric.buildActivity(ShunShouFuActivity.class, pay).setup().get();
        WebView web = wallet.findViewById(R.id.mWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "knight://websdk?action=finish&status=1");
        assertTrue(wallet.isFinishing());
        shadowOf(caller).receiveResult(pay, shadowOf(wallet).getResultCode(),
                shadowOf(wallet).getResultIntent());
        idleUntil("result", () -> true);
    }

    private static void type(DepositWithDrawActivity a, String amount) {
        a.<EditText>findViewById(R.id.mInputEdit).setText(amount);
        idleUntil("typed", () -> true);
    }

    /** Text of the first view with this id in the screen (list rows included), or null. */
    static String text(Activity a, int id) {
        View v = viewWithId(a.getWindow().getDecorView(), id);
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
