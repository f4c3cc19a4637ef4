package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrario.pass.core.PassSessionStore;
import com.evrario.pass.ui.PassUIManager;
import com.solrodor.dns.RequestManager;
import com.solrodor.knight.managers.LoginManager;
import com.solrodor.knight.managers.NewMsgManager;
import com.solrodor.knight.managers.RiderManager;
import com.solrodor.knight.models.RiderInfoModel;
import com.solrodor.knight.net.KnightOnSubscriberListener;
import com.solrodor.knight.net.MotherModel;
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity;
import com.solrodor.knight.rxservices.RiderInfoTask;
import com.solrodor.knight.widget.SFSlideLayout;
import com.solrodor.mapsdk.location.SFLocationManager;
import com.solrodor.multishootcamera.model.PicUrlData;
import com.solrodor.standin.PassState;
import com.solrodor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.jvm.functions.Function0;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/server), which the surefire JVM reaches
 * through its hosts file and trust store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public abstract class AppTestBase {
    protected StandInServer server;
    protected final List<ActivityController<?>> started = new ArrayList<>();

    /** The server is up before the application is created (Robolectric creates it before each @Before), as a server is. */
    @BeforeClass
    public static void serverUp() {
        StandInServer.start();
    }

    @Before
    public void startServer() {
        server = StandInServer.start();
        settle();
        server.reset();
    }

    /** Closes the screens the test opened with open(), once the replies still in flight are in. */
    @After
    public void closeScreens() throws Exception {
        settle();
        if (movedFar) {
            // the fix stays in the app-wide location manager: later tests start without one
            Field fix = SFLocationManager.class.getDeclaredField("location");
            fix.setAccessible(true);
            fix.set(SFLocationManager.getInstance(), null);
        }
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that failed to start has nothing more to close
            }
        }
    }

    /**
     * The app's singletons outlive a test, as they outlive a screen: the message polling the application starts for
     * the rider it still holds is stopped and replies still in flight are let in, before the server's reset (else
     * they come back 110003 and sign the next test out) and after each test.
     */
    protected void settle() {
        NewMsgManager.Companion.getInstance().stopPolling();
        long end = System.nanoTime() + 1_000_000_000L;
        idleUntil("settle", () -> System.nanoTime() > end);
    }

    /** Lets the main looper run (with its clock) until the condition holds; server calls finish on other threads. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs the seed rider in as the app's login success path leaves it: the pass session (USS cookie + STOKEN) in
     * PassSessionStore, cookies through LoginManager.initCookies, the rider loaded by RiderInfoTask into RiderManager
     * (SFPassActivity.loadRiderInfo). Returns {uid, STOKEN}.
     */
    protected String[] signIn() {
        String[] session = server.pass.signIn(PassState.SEED_PHONE);
        PassSessionStore.INSTANCE.setUssValue(session[0]);
        PassSessionStore.INSTANCE.setUssKey("USS");
        PassSessionStore.INSTANCE.setStokenValue(session[1]);
        PassSessionStore.INSTANCE.setStokenKey("STOKEN");
        PassUIManager.INSTANCE.saveLoginUserPhone(PassState.SEED_PHONE);
        LoginManager.Companion.getInstance().initCookies();
        AtomicReference<Object> done = new AtomicReference<>();
        RequestManager.getInstance().execute(new RiderInfoTask()).subscribe(new KnightOnSubscriberListener<RiderInfoModel>() {
            @Override
            public void onsuccess(MotherModel<RiderInfoModel> model) {
                if (model != null && model.getData() != null && model.getErrno() == 0) {
                    RiderManager.Companion.getInstance().initRiderInfo(model.getData());
                }
                done.set(model);
            }

            @Override
            public void onfailure(Throwable t) {
                done.set(t);
            }
        });
        idleUntil("rider info", () -> done.get() != null);
        if (RiderManager.Companion.getInstance().getRiderInfoModel() == null) {
            throw new AssertionError("rider info not loaded: " + done.get());
        }
        return session;
    }

    private boolean movedFar;

    /** Puts a fix far from the seed shops into the app's location manager; it is taken out after the test. */
    protected void moveFarFromTheShops() {
        Location far = new Location("gps");
        far.setLatitude(39.90);
        far.setLongitude(116.40);
        SFLocationManager.getInstance().onLocationChanged(far);
        movedFar = true;
    }

    /** What a completed slide calls: the slide layout's own completion callback. */
    @SuppressWarnings("unchecked")
    protected static void slide(Activity a) throws Exception {
        SFSlideLayout layout = a.findViewById(R.id.sfSlideLayout);
        Field f = SFSlideLayout.class.getDeclaredField("mSlideComplete");
        f.setAccessible(true);
        ((Function0<Object>) f.get(layout)).invoke();
    }

    /** Builds the next screen the app started (intent and extras as the app set them). */
    protected static <T extends Activity> T next(Class<T> screen) {
        return build(screen, started(screen));
    }

    protected static <T extends Activity> T build(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits until the app starts an activity and takes its intent (kept for handing a result back). */
    protected static Intent started(Class<? extends Activity> screen) {
        idleUntil("started " + screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** What the camera screen hands back to the screen that started it: the one JPEG it shot, in its "picuri" list. */
    protected static void shoot(Activity a, Intent camera) throws Exception {
        File photo = File.createTempFile("shot", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("picuri",
                new ArrayList<>(Collections.singletonList(new PicUrlData(photo.getPath(), null, "")))));
    }

    /** Starts a screen as Android starts one (created, started, resumed, visible); it is closed after the test. */
    protected <T extends Activity> T open(Intent intent, Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        c.setup();
        idleUntil("screen", () -> true);
        return c.get();
    }

    /** Signs in and opens an order's detail page with the extras NewOrderDetailActivity.launch puts, until it shows. */
    protected NewOrderDetailActivity openDetail(String id) {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOrderDetailActivity.class)
                .putExtra("id", id).putExtra("ids", id);
        NewOrderDetailActivity a = Robolectric.buildActivity(NewOrderDetailActivity.class, intent).setup().get();
        ViewGroup content = a.findViewById(R.id.llOrderContent);
        idleUntil("order " + id, () -> content.getChildCount() > 0);
        return a;
    }

    /** The latest toast's text, also for the app's toasts with an icon (a custom view whose last TextView holds it). */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        List<TextView> texts = new ArrayList<>();
        collectTexts(toast.getView(), texts);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1).getText().toString();
    }

    /** True when the latest dialog is showing and holds this text. */
    protected static boolean dialogHolds(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return false;
        List<TextView> texts = new ArrayList<>();
        collectTexts(d.getWindow().getDecorView(), texts);
        return texts.stream().anyMatch(t -> t.getText().toString().contains(text));
    }

    /** Waits for a showing dialog that holds this text. */
    protected static Dialog idleForDialog(String text) {
        idleUntil("dialog " + text, () -> dialogHolds(text));
        return ShadowDialog.getLatestDialog();
    }

    /** The visible view with this id under v; lists are laid out on the way so that their rows exist. */
    protected static View viewWithId(View v, int id) {
        if (v instanceof RecyclerView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1000, 2000);
        }
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithId(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void collectTexts(View v, List<TextView> into) {
        if (v instanceof TextView) into.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), into);
        }
    }
}
