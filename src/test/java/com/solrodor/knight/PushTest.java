package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.android.common.util.CommonParam;
import com.baidu.speech.EventManagerFactory;
import com.baidu.tts.client.SpeechSynthesizer;
import com.solrodor.knight.managers.RingEngine;
import com.solrodor.knight.services.NewBellringService;
import com.solrodor.polling.PollingService;
import com.solrodor.push.core.DeviceBinder;
import com.solrodor.push.core.SFPushService;
import com.solrodor.push.core.socket.WebSocketManager;
import com.solrodor.standin.PassState;
import com.solrodor.standin.RiderState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Push (websocket poke, device bind) and message polling bring a new order to the home list, which rings. */
public class PushTest extends AppTestBase {
    private ActivityController<HomeActivity> home;
    private ServiceController<SFPushService> push;

    /** Ends the screen and the push connection as a process end would (the app's push state is process-wide). */
    @After
    public void close() {
        if (home != null) home.pause().stop().destroy();
        if (push != null) {
            push.destroy();
            idleUntil("push socket closed", () -> !WebSocketManager.getInstance(RuntimeEnvironment.getApplication()).isConnected());
        }
    }

    /** Signed in, without the seed's unfinished orders, on the home screen. */
    private TextView openHome() {
        signIn();
        for (String id : new String[] {"A2001", "A2002"}) server.rider.order(id).rider = null;
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        TextView count = home.get().findViewById(R.id.tv_order_num);
        idleUntil("empty home list", () -> "共 0 单".equals(count.getText().toString()));
        return count;
    }

    /** Starts the service the app asked for, as Android would (the intent is taken from the started ones). */
    private Intent startedService(Class<?> service) {
        Intent[] found = new Intent[1];
        idleUntil(service.getSimpleName() + " start", () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void startPushService() {
        push = Robolectric.buildService(SFPushService.class, startedService(SFPushService.class)).create().startCommand(0, 0);
        idleUntil("push socket", () -> server.openSockets() == 1);
    }

    /**
     * Lets some seconds pass, starting the polling service each time the app asks for it, as Android would. The
     * polling guards read the wall clock (System.currentTimeMillis is not Robolectric's here), so real time passes too.
     */
    private static void letPollsRun(int seconds) throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (int s = 0; s < seconds; s++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (PollingService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 0);
                }
            }
        }
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private void giveOrder() {
        server.rider.giveOrder(PassState.SEED_UID,
                RiderState.order("N5001", 7020, "大望路店", 39.9080, 116.4760, "钱先生", "华贸中心3号楼", 39.9100, 116.4800, 750));
    }

    /**
     * The socket opens only with a valid sign. The bind is asked as MixPushManager.register does on the first home
     * resume of the process (later resumes only retry a failed bind, and this JVM's process state outlives a test).
     */
    @Test
    public void pushServiceConnectsAndTheDeviceBinds() {
        startPushService();
        String cuid = CommonParam.getCUID(RuntimeEnvironment.getApplication());
        DeviceBinder.getInstance(RuntimeEnvironment.getApplication()).bindDevice("sfpush", cuid);
        idleUntil("device bind", () -> !server.deviceBinds().isEmpty());
        assertEquals(cuid, server.deviceBinds().get(0).get("token"));
        assertEquals("sfpush", server.deviceBinds().get(0).get("sdk"));
    }

    @Test
    public void pushedNewOrderShowsOnTheHomeList() {
        startPushService();
        TextView count = openHome();
        giveOrder();
        idleUntil("pushed order on the list", () -> "共 1 单".equals(count.getText().toString()));
        assertTrue(shows(home.get().findViewById(R.id.mRecyclerView), "大望路店"));
    }

    @Test
    public void withoutPushTheMessagePollingBringsTheOrder() throws InterruptedException {
        TextView count = openHome();
        giveOrder();
        letPollsRun(31);
        idleUntil("polled order on the list", () -> "共 1 单".equals(count.getText().toString()));
    }

    @Test
    public void aNewOrderRingsTheTipThenTheNewOrderSound() {
        Context app = RuntimeEnvironment.getApplication();
        List<ShadowMediaPlayer> played = new ArrayList<>();
        for (int raw : new int[] {R.raw.push_tip, R.raw.new_order}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw, null),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        startPushService();
        openHome();
        giveOrder();
        Intent ring = startedService(NewBellringService.class);
        Robolectric.buildService(NewBellringService.class, ring).create().startCommand(0, 0);
        idleUntil("both rings played", () -> played.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.raw.push_tip, played.get(0).getSourceResId());
        assertEquals(R.raw.new_order, played.get(1).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.END, played.get(1).getState());
    }

    @Test
    public void withVoiceAssistantANewOrderIsSpokenAndConfirmedByVoice() {
        RuntimeEnvironment.getApplication().getSharedPreferences("knight", Context.MODE_PRIVATE).edit().putBoolean("useASR", true).commit();
        SpeechSynthesizer.SPOKEN.clear();
        startPushService();
        openHome();
        giveOrder();
        Robolectric.buildService(NewBellringService.class, startedService(NewBellringService.class)).create().startCommand(0, 0);
        idleUntil("spoken", () -> !SpeechSynthesizer.SPOKEN.isEmpty());
        assertEquals("您有1个新订单，请尽快接单，收到请说，接单，或收到。", SpeechSynthesizer.SPOKEN.get(0));
        ShadowToast.reset();
        EventManagerFactory.hear("接单");
        idleUntil("confirmed", () -> server.rider.rider(PassState.SEED_UID).confirm.get("new").isEmpty());
        idleUntil("engine idle again", () -> RingEngine.Inner.INSTANCE.getInstance().isIdle());
        assertEquals("操作成功。", SpeechSynthesizer.SPOKEN.get(SpeechSynthesizer.SPOKEN.size() - 1));
        assertNull("no error after the confirm", toastText());
    }
}
