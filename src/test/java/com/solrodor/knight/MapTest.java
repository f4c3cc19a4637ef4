package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.HeatmapTileProvider;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.google.gson.Gson;
import com.solrodor.knight.models.Order;
import com.solrodor.knight.navigation.HeatMapActivity;
import com.solrodor.knight.navigation.MapModeActivity;
import com.solrodor.knight.navigation.MapNavigationGaoDeActivity;
import com.solrodor.knight.order.ui.activity.HeatMapTipActivity;
import com.solrodor.knight.order.ui.activity.OrderChangeAddressActivity;
import com.solrodor.knight.order.ui.activity.OrderChangeAddressSearchActivity;
import com.solrodor.knight.order.ui.activity.OrderFlowActivity;
import com.solrodor.mapsdk.location.SFLocationManager;
import com.solrodor.standin.PassState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MapTest extends AppTestBase {

    private static AMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.mMapView)).getMap();
    }

    private static List<LatLng> positions(AMap map) {
        List<LatLng> l = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) l.add(m.getPosition());
        return l;
    }

    @Test
    public void heatMapDrawsPredictedThenRealtimePointsAndOpensTip() {
        signIn();
        HeatMapActivity activity = Robolectric.buildActivity(HeatMapActivity.class).setup().get();
        AMap map = map(activity);
        idleUntil("predicted heat", () -> !map.getTileOverlays().isEmpty());
        HeatmapTileProvider heat = (HeatmapTileProvider) map.getTileOverlays().get(0).getTileProvider();
        assertEquals(2, heat.getData().size());
        assertTrue(positions(map).contains(new LatLng(39.9960, 116.4740)));

        ((RadioButton) activity.findViewById(R.id.mRadioBtn2)).performClick();
        idleUntil("realtime points", () -> map.getTileOverlays().isEmpty() && !map.getMapScreenMarkers().isEmpty());
        assertTrue(server.lastFields("/rider/realtimeemptyrunguide") != null);
        assertTrue(positions(map).contains(new LatLng(39.9700, 116.4900)));

        activity.findViewById(R.id.heatMapTipImg).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HeatMapTipActivity.class.getName(), next.getComponent().getClassName());
    }

    private Order order(String id) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(server.rider.order(id).j), Order.class);
    }

    /** A fix from the device's location provider, as the host hands it to the app's location manager. */
    static void locate(double lat, double lng) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        SFLocationManager.getInstance().onLocationChanged(fix);
    }

    private static Intent nextStarted() {
        idleUntil("next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void mapModeMarksTheShopAndTheCustomerOfMyOrders() {
        signIn();
        locate(39.9900, 116.4800);
        org.robolectric.android.controller.ActivityController<MapModeActivity> screen = Robolectric.buildActivity(MapModeActivity.class).setup();
        MapModeActivity mode = screen.get();
        AMap map = map(mode);
        idleUntil("order markers", () -> positions(map).contains(new LatLng(40.0000, 116.4650)));
        assertTrue(positions(map).contains(new LatLng(39.9960, 116.4740)));
        // The count shown is the order list manager's count from the load before (Home has loaded it when the map opens).
        mode.findViewById(R.id.mRefreshText).performClick();
        idleUntil("task count", () -> "2".equals(text(mode, R.id.mMapModeTitle)));
        screen.pause().stop().destroy();
    }

    @Test
    public void navigationDrawsTheRideRouteToTheShopAndWithoutMapAppsToasts() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        signIn();
        locate(39.9900, 116.4800);
        MapNavigationGaoDeActivity.Companion.start(Robolectric.setupActivity(Activity.class), order("A2001"));
        MapNavigationGaoDeActivity nav = Robolectric.buildActivity(MapNavigationGaoDeActivity.class, nextStarted()).setup().get();
        AMap map = map(nav);
        idleUntil("ride route", () -> !map.getPolylines().isEmpty());
        assertEquals("望京店", text(nav, R.id.fetchNameTv));
        idleUntil("both legs", () -> map.getPolylines().size() >= 2);
        boolean toShop = false;
        for (com.amap.api.maps.model.Polyline line : map.getPolylines()) {
            List<LatLng> points = line.getPoints();
            toShop |= points.get(0).equals(new LatLng(39.9900, 116.4800)) && last(points).equals(new LatLng(39.9960, 116.4740));
        }
        assertTrue("a ride route from the rider to the shop", toShop);

        // the rider's marker follows a slow turn: 1.5 degrees in two steps of under one degree each
        locate(39.9900, 116.4800);
        for (float azimuth : new float[] {10f, 10.8f, 11.5f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {azimuth, 0, 0}).build());
        }
        List<Float> angles = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) angles.add(m.getRotateAngle());
        assertTrue(angles.toString(), angles.contains(-11.5f));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        nav.findViewById(R.id.startNavigationLayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        idleUntil("menu rows", () -> ExceptionTest.texts(popup.getContentView()).contains("用高德地图导航"));
        clickText(popup.getContentView(), "用高德地图导航");
        assertEquals("请下载安装高德地图！", ShadowToast.getTextOfLatestToast());
        idleUntil("menu closed", () -> !popup.isShowing());
    }

    private static LatLng last(List<LatLng> points) {
        return points.get(points.size() - 1);
    }

    /** Clicks the list row (a RecyclerView child) holding a TextView with this text. */
    private static boolean clickText(android.view.View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) v = (android.view.View) v.getParent();
            v.performClick();
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (clickText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    private OrderChangeAddressActivity changeAddress(String orderId) {
        signIn();
        OrderChangeAddressActivity.Companion.setOrder(order(orderId));
        return Robolectric.buildActivity(OrderChangeAddressActivity.class).setup().get();
    }

    /** The rider searches 国贸 from the change screen and picks the place at 建国门外大街1号. */
    private void pickGuomao(OrderChangeAddressActivity change) {
        change.findViewById(R.id.addressLayout).performClick();
        Intent asked = nextStarted();
        OrderChangeAddressSearchActivity search = Robolectric.buildActivity(OrderChangeAddressSearchActivity.class, asked).setup().get();
        ((EditText) search.findViewById(R.id.mInputEdit)).setText("国贸");
        idleUntil("tips", () -> ExceptionTest.texts(search.getWindow().getDecorView()).contains("建国门外大街1号"));
        clickText(search.getWindow().getDecorView(), "建国门外大街1号");
        shadowOf(change).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    @Test
    public void changingTheSendAddressRepricesTheFee() {
        signIn();
        OrderFlowActivity.Companion.start(Robolectric.setupActivity(Activity.class), order("A2001"), result -> kotlin.Unit.INSTANCE);
        OrderFlowActivity flow = Robolectric.buildActivity(OrderFlowActivity.class, nextStarted()).setup().get();
        assertEquals("无需收款", text(flow, R.id.payNeedText));
        flow.findViewById(R.id.sendAddresClickView).performClick();
        Intent changing = shadowOf(flow).getNextStartedActivityForResult().intent;
        OrderChangeAddressActivity change = Robolectric.buildActivity(OrderChangeAddressActivity.class, changing).setup().get();
        pickGuomao(change);
        assertEquals("国贸大厦", text(change, R.id.addressText));

        change.findViewById(R.id.mSubmitLayout).performClick();
        idleUntil("priced", change::isFinishing);
        shadowOf(flow).receiveResult(changing, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        // the ride from the shop grows from 2 to 10 started km: 1 yuan a km more
        assertEquals("国贸大厦", text(flow, R.id.sendAddressText));
        assertEquals("+8元", text(flow, R.id.changePriceText));
        assertEquals("需收款 8元", text(flow, R.id.payNeedText));
    }

    @Test
    public void anIdleRiderOnDutyIsGuidedFromHomeToTheHeatMap() {
        server.rider.rider(PassState.SEED_UID).info.put("work_status", 1);
        for (String id : new String[] {"A2001", "A2002"}) server.rider.order(id).rider = null;
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View list = home.findViewById(R.id.mRecyclerView);
        idleUntil("heat map advice", () -> ExceptionTest.texts(list).contains("查看附近订单热力图"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        viewWithId(list, R.id.rider_map_text).performClick();
        assertEquals(HeatMapActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void addressSearchShowsNothingForAnEmptyWordAndAnEmptyStateForAnUnknownOne() {
        OrderChangeAddressActivity change = changeAddress("A2001");
        change.findViewById(R.id.addressLayout).performClick();
        OrderChangeAddressSearchActivity search = Robolectric.buildActivity(OrderChangeAddressSearchActivity.class, nextStarted()).setup().get();
        EditText word = search.findViewById(R.id.mInputEdit);
        word.setText("火星基地");
        idleUntil("empty state", () -> ExceptionTest.texts(search.getWindow().getDecorView()).contains("暂无搜索结果"));
        word.setText("国贸");
        idleUntil("tips", () -> ExceptionTest.texts(search.getWindow().getDecorView()).contains("建国门外大街1号"));
        word.setText("  ");
        idleUntil("cleared", () -> !ExceptionTest.texts(search.getWindow().getDecorView()).contains("建国门外大街1号"));
        assertTrue(!ExceptionTest.texts(search.getWindow().getDecorView()).contains("暂无搜索结果"));
    }

    @Test
    public void submittingWithoutAPickedAddressIsRefusedUntilOneIsPicked() {
        OrderChangeAddressActivity change = changeAddress("A2001");
        change.findViewById(R.id.mSubmitLayout).performClick();
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
        settle(); // a price request wrongly sent has time to arrive
        assertEquals(null, server.lastFields("/rider/getdeliveryprice"));
        pickGuomao(change);
        change.findViewById(R.id.mSubmitLayout).performClick();
        idleUntil("price asked", () -> server.lastFields("/rider/getdeliveryprice") != null);
    }
}
