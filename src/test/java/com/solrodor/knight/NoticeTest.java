package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrodor.knight.announcement.AnnouncementDetailActivity;
import com.solrodor.knight.announcement.AnnouncementListActivity;
import com.solrodor.knight.managers.AnnouncementManager;
import com.solrodor.knight.managers.NewMsgManager;
import com.solrodor.knight.setting.SettingActivity;
import com.solrodor.standin.PassState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

/** Announcements list and detail, the home tip, and the pop-ups of hasnewmsg by type. */
public class NoticeTest extends AppTestBase {
    private Application app;

    @Before
    public void signedIn() {
        app = RuntimeEnvironment.getApplication();
        signIn();
        // as HomeActivity.loadRiderData does: the stored announcements (none yet) replace the in-memory ones
        AnnouncementManager.Companion.getInstance().loadAnnouncement();
    }

    @Test
    public void listItemOpensItsPageAndIsMarkedRead() {
        server.rider.announcements.get(1).remove("create_time");
        AnnouncementListActivity list = Robolectric.buildActivity(AnnouncementListActivity.class).setup().get();
        idleUntil("announcement rows", () -> find(list.getWindow().getDecorView(), "平台公告") != null);
        assertNotNull(find(list.getWindow().getDecorView(), "安全提示")); // shown without its date
        assertNotNull(AnnouncementManager.Companion.getInstance().getUnreadAnnounce());

        card(find(list.getWindow().getDecorView(), "平台公告")).performClick();

        assertNull(AnnouncementManager.Companion.getInstance().getUnreadAnnounce());
        Intent next = shadowOf(app).getNextStartedActivity();
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class, next).setup().get();
        WebView web = detail.findViewById(R.id.webview);
        assertEquals("https://app-notice.example/notice/N1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anAnnouncementReadInTheListStaysReadWhenItsMessageArrives() {
        AnnouncementListActivity list = Robolectric.buildActivity(AnnouncementListActivity.class).setup().get();
        idleUntil("announcement rows", () -> find(list.getWindow().getDecorView(), "平台公告") != null);
        card(find(list.getWindow().getDecorView(), "平台公告")).performClick();

        NewMsgManager.Companion.getInstance().requestMsg(); // the seed's pushed message of the same announcement
        idleUntil("message poll", () -> server.lastFields("/rider/hasnewmsg") != null);
        settle();
        assertNull(AnnouncementManager.Companion.getInstance().getUnreadAnnounce());
    }

    @Test
    public void homeShowsTheLatestUnreadAnnouncementAsTip() {
        server.rider.insurances.get(0).put("pay_completion", "1"); // no unpaid insurance's tip ahead of it
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil("announcement tip", () -> find(home.getWindow().getDecorView(), "平台公告") != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeUserNoticeTipView).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pushedAnnouncementPopsADialogThatOpensItsPage() {
        onTop(SettingActivity.class);
        Map<String, Object> m = message(1000, "系统升级", "今晚系统升级维护", "N3");
        ((Map<String, Object>) m.get("ext")).put("is_push", 1);

        NewMsgManager.Companion.getInstance().requestMsg();
        idleUntil("announcement dialog", () -> ShadowDialog.getLatestDialog() != null);

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(dialog, "系统升级"));
        assertNotNull(find(dialog, "今晚系统升级维护"));
        tappable(find(dialog, "查看详情")).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AnnouncementDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/notice/N3", next.getStringExtra("url"));
    }

    @Test
    public void announcementNotFlaggedForPushShowsNoDialog() {
        onTop(SettingActivity.class);
        message(1000, "平台公告", "端午节安排", "N4");

        NewMsgManager.Companion.getInstance().requestMsg();
        idleUntil("announcement cached", () -> AnnouncementManager.Companion.getInstance().getUnreadAnnounce() != null);

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void restMessagePopsATipWithItsText() {
        onTop(SettingActivity.class);
        message(2201, "小休", "您已进入小休状态", null);

        NewMsgManager.Companion.getInstance().requestMsg();
        idleUntil("tip dialog", () -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "您已进入小休状态"));
        tappable(find(dialog.getWindow().getDecorView(), "我知道了")).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The rider's only new message (the seed one is taken away); an announcement's is named by its msgid, and its page by that. */
    private Map<String, Object> message(int type, String title, String content, String announcement) {
        server.rider.rider(PassState.SEED_UID).messages.clear();
        return server.rider.message(PassState.SEED_UID, type, title, content, announcement == null ? "M" + type : announcement,
                announcement == null ? "" : "/notice/" + announcement);
    }

    /** Starts the screen and makes it the top of the running task, as the system reports it. */
    private void onTop(Class<? extends android.app.Activity> screen) {
        Robolectric.buildActivity(screen).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The row's card (the view the list listens on) of a row's text. */
    private static View card(View v) {
        while (((View) v.getParent()).findViewById(R.id.card) == null) {
            v = (View) v.getParent();
        }
        return ((View) v.getParent()).findViewById(R.id.card);
    }

    /** The view that takes a tap on this text: itself or the nearest parent with a click listener. */
    static View tappable(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
