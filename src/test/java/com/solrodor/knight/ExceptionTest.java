package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.services.core.StandInPlaces;
import com.google.gson.Gson;
import com.solrodor.knight.models.Order;
import com.solrodor.knight.order.ui.activity.ExceptionElemeContackfailActivity;
import com.solrodor.knight.order.ui.activity.ExceptionElemeImageUploadActivity;
import com.solrodor.knight.order.ui.activity.ExceptionElemeUploadSuccessActivity;
import com.solrodor.knight.order.ui.activity.LocationCorrectActivity;
import com.solrodor.knight.order.ui.activity.OrderEleAddressChangeSearchActivity;
import com.solrodor.knight.order.ui.activity.OrderEleFixAddressActivity;
import com.solrodor.knight.order.ui.activity.OrderElemeExceptionActivity;
import com.solrodor.knight.order.ui.activity.OrderExceptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ExceptionTest extends AppTestBase {

    /** The server's order as the app holds it (the JSON the order list/detail calls answer). */
    private Order order(String id) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(server.rider.order(id).j), Order.class);
    }

    private static Intent with(Class<?> type, Order order) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("order", order);
    }

    private OrderElemeExceptionActivity elemeMenu(String orderId) {
        signIn();
        server.rider.order(orderId).j.put("is_ele_exception", "1");
        OrderElemeExceptionActivity menu = Robolectric.buildActivity(OrderElemeExceptionActivity.class,
                with(OrderElemeExceptionActivity.class, order(orderId))).setup().get();
        idleUntil("menu checks", () -> ((ViewGroup) menu.findViewById(R.id.slow_layout)).getChildCount() > 0);
        return menu;
    }

    @Test
    public void genericReportSendsTheChosenReason() {
        signIn();
        OrderExceptionActivity screen = Robolectric.buildActivity(OrderExceptionActivity.class,
                with(OrderExceptionActivity.class, order("A2001"))).setup().get();
        RadioGroup reasons = screen.findViewById(R.id.exceptionRadioGroup);
        idleUntil("reasons", () -> reasons.getChildCount() == 2);
        ((RadioButton) reasons.getChildAt(1)).performClick();
        ((EditText) screen.findViewById(R.id.exceptionDescEdit)).setText("电话无人接听");
        screen.findViewById(R.id.exceptionSubmitTv).performClick();
        idleUntil("reported", screen::isFinishing);
        assertTrue(ShadowToast.showedToast("上报成功"));
        Map<String, String> sent = server.lastFields("/rider/addexceptionlognew");
        assertEquals("2", sent.get("exception_key"));
        assertEquals("电话无人接听", sent.get("other_exception_desc"));
    }

    @Test
    public void genericReportWithoutReasonIsRefused() {
        signIn();
        OrderExceptionActivity screen = Robolectric.buildActivity(OrderExceptionActivity.class,
                with(OrderExceptionActivity.class, order("A2001"))).setup().get();
        idleUntil("reasons", () -> ((RadioGroup) screen.findViewById(R.id.exceptionRadioGroup)).getChildCount() == 2);
        screen.findViewById(R.id.exceptionSubmitTv).performClick();
        assertEquals("请选择异常原因", ShadowToast.getTextOfLatestToast());
        settle(); // a report wrongly sent has time to arrive
        assertEquals(null, server.lastFields("/rider/addexceptionlognew"));
    }

    @Test
    public void tooSlowPhotoProofExtendsTheAssessmentTime() throws Exception {
        long before = ((Number) server.rider.order("A2001").j.get("assessment_time")).longValue();
        OrderElemeExceptionActivity menu = elemeMenu("A2001");
        menu.findViewById(R.id.rl_too_slow).performClick();
        ExceptionElemeImageUploadActivity upload = next(ExceptionElemeImageUploadActivity.class);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        upload.findViewById(R.id.rl_empty).performClick();
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shoot(upload, camera);
        idleUntil("photo uploaded", () -> upload.findViewById(R.id.loading_state_commit).isEnabled());

        upload.findViewById(R.id.loading_state_commit).performClick();
        ExceptionElemeUploadSuccessActivity done = next(ExceptionElemeUploadSuccessActivity.class);
        String tenMinutesLater = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date((before + 600) * 1000));
        assertEquals("考核时间更新至 " + tenMinutesLater, ((TextView) done.findViewById(R.id.tv_main)).getText().toString());
        assertEquals("增加时间10分钟", ((TextView) done.findViewById(R.id.tv_desc)).getText().toString());
        assertTrue(server.lastFields("/rider/elemetailer").get("pic_url").startsWith(server.url() + "/pic/"));
    }

    @Test
    public void aCheckTheServerRefusesShowsItsMessage() {
        OrderElemeExceptionActivity menu = elemeMenu("T4001");
        menu.findViewById(R.id.rl_contact_fail).performClick();
        idleUntil("refused", () -> ShadowToast.showedToast("订单不存在"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void contactFailedDelayShowsTheAddedMinutes() {
        OrderElemeExceptionActivity menu = elemeMenu("A2002");
        menu.findViewById(R.id.rl_contact_fail).performClick();
        ExceptionElemeContackfailActivity contact = next(ExceptionElemeContackfailActivity.class);
        assertEquals("南湖东园", ((TextView) contact.findViewById(R.id.tv_address)).getText().toString());
        contact.findViewById(R.id.delay_apply).performClick();
        ExceptionElemeUploadSuccessActivity done = next(ExceptionElemeUploadSuccessActivity.class);
        assertEquals("增加时间10分钟", ((TextView) done.findViewById(R.id.tv_desc)).getText().toString());
        assertTrue(contact.isFinishing());
    }

    @Test
    public void addressChangedReportsThePickedPlace() {
        OrderElemeExceptionActivity menu = elemeMenu("A2002");
        menu.findViewById(R.id.rl_address_change).performClick();
        OrderEleFixAddressActivity fix = next(OrderEleFixAddressActivity.class);
        fix.findViewById(R.id.fixSubmitTv).performClick();
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());

        fix.findViewById(R.id.fixNewAddressTv).performClick();
        OrderEleAddressChangeSearchActivity search = next(OrderEleAddressChangeSearchActivity.class);
        EditText word = search.findViewById(R.id.mInputEdit);
        word.setText("望京SOHO");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil("poi results", () -> search.findViewById(R.id.mNameText) != null);
        clickRow(search, R.id.mNameText);
        assertTrue(search.isFinishing());
        Intent asked = shadowOf(fix).getNextStartedActivityForResult().intent;
        shadowOf(fix).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        fix.findViewById(R.id.fixSubmitTv).performClick();
        next(ExceptionElemeUploadSuccessActivity.class);
        Map<String, String> sent = server.lastFields("/rider/elemelocationchange");
        assertEquals("北京市朝阳区阜通东大街6号", sent.get("new_address"));
        assertEquals(39.9963, Double.parseDouble(sent.get("new_lat")), 1e-6);
    }

    /** Clicks the list row (the RecyclerView's child) holding the first view with this id. */
    static void clickRow(Activity screen, int id) {
        View v = screen.findViewById(id);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void locationCorrectNeedsAMovedPinThenSendsIt() {
        OrderElemeExceptionActivity menu = elemeMenu("A2002");
        menu.findViewById(R.id.rl_address_offset).performClick();
        idleUntil("check", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Before any map move (the map has not even laid out yet) the pin is the order's own position.
        LocationCorrectActivity correct = Robolectric.buildActivity(LocationCorrectActivity.class, intent)
                .create().start().postCreate(null).resume().get();
        correct.findViewById(R.id.mLoadingStateLayout).performClick();
        assertEquals("请先修改定位", ShadowToast.getTextOfLatestToast());
        settle(); // a correction wrongly sent has time to arrive
        assertEquals(null, server.lastFields("/rider/elemelocationadjust"));

        // The rider's first fix frames both points by moving the camera, which is no change by the rider.
        StandInPlaces.add("南湖东园北门", "南湖东园122号", "朝阳区", "北京", 40.0008, 116.4660);
        MapTest.locate(40.0006, 116.4658);
        correct.findViewById(R.id.mLoadingStateLayout).performClick();
        settle();
        assertEquals(null, server.lastFields("/rider/elemelocationadjust"));

        correct.findViewById(R.id.iv_map_location).performClick();
        correct.findViewById(R.id.mLoadingStateLayout).performClick();
        next(ExceptionElemeUploadSuccessActivity.class);
        Map<String, String> sent = server.lastFields("/rider/elemelocationadjust");
        assertEquals("南湖东园北门", sent.get("new_poi_name"));
        assertEquals(40.0006, Double.parseDouble(sent.get("new_lat")), 1e-6);
    }

    @Test
    public void virtualNumberFailureShowsTheRealPhone() {
        OrderElemeExceptionActivity menu = elemeMenu("A2002");
        menu.findViewById(R.id.rl_virtual_number).performClick();
        idleUntil("real phone dialog", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("顾客真实号码为：13900000000"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A2002", server.lastFields("/rider/virtualphonefailed").get("order_id"));
    }

    static String texts(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }
}
