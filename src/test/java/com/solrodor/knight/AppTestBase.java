package com.solrodor.knight;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrario.pass.core.PassSessionStore;
import com.evrario.pass.ui.PassUIManager;
import com.solrodor.dns.RequestManager;
import com.solrodor.knight.managers.LoginManager;
import com.solrodor.knight.managers.RiderManager;
import com.solrodor.knight.models.RiderInfoModel;
import com.solrodor.knight.net.KnightOnSubscriberListener;
import com.solrodor.knight.net.MotherModel;
import com.solrodor.knight.rxservices.RiderInfoTask;
import com.solrodor.standin.PassState;
import com.solrodor.standin.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/server), which the surefire JVM reaches
 * through its hosts file and trust store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.reset();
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
}
