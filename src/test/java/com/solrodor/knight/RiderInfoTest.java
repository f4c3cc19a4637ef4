package com.solrodor.knight;

import static com.solrodor.knight.NoticeTest.find;
import static com.solrodor.knight.NoticeTest.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrodor.knight.my.ui.RiderHealthCertificateDetailActivity;
import com.solrodor.knight.my.ui.RiderHealthCertificateEditActivity;
import com.solrodor.knight.my.ui.RiderInfoActivity;
import com.solrodor.knight.my.ui.RiderSkillsActivity;
import com.solrodor.knight.setting.AboutusActivity;
import com.solrodor.knight.setting.SettingActivity;
import com.solrodor.multishootcamera.model.PicUrlData;
import com.solrodor.standin.PassState;
import com.solrodor.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Rider profile, skills, health certificate (view, edit, photo upload, submit), settings and about. */
public class RiderInfoTest extends AppTestBase {
    private Application app;
    private Map<String, Object> rider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        rider = server.rider.rider(PassState.SEED_UID).info;
    }

    @Test
    public void profileShowsRejectedApprovalWithItsReason() {
        rider.put("approve_status", 10);
        rider.put("approve_fail_reason", "证件照片不清晰");
        signIn();

        RiderInfoActivity info = Robolectric.buildActivity(RiderInfoActivity.class).setup().get();

        assertEquals("骑士账号审核不通过", ((TextView) info.findViewById(R.id.tvState)).getText().toString());
        assertEquals("原因：证件照片不清晰", ((TextView) info.findViewById(R.id.tvStateDesc)).getText().toString());
    }

    @Test
    public void withoutSkillsTheSkillScreenSaysSoAndCloses() {
        signIn();
        RiderInfoActivity info = Robolectric.buildActivity(RiderInfoActivity.class).setup().get();
        info.findViewById(R.id.rlSkillLayout).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        Activity skills = Robolectric.buildActivity(RiderSkillsActivity.class, next).setup().get();

        assertEquals("骑士技能获取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(skills.isFinishing());
    }

    @Test
    public void skillsAreListedAndTheHowToDialogLeadsToTheHealthCertificate() {
        Map<String, Object> skill = new LinkedHashMap<>();
        skill.put("type", "1");
        skill.put("name", "餐饮配送");
        skill.put("remark", "需健康证");
        skill.put("status", "1");
        rider.put("rider_skills", Arrays.asList(skill));
        signIn();

        Activity skills = Robolectric.buildActivity(RiderSkillsActivity.class).setup().get();
        assertNotNull(find(skills.getWindow().getDecorView(), "餐饮配送"));
        assertNotNull(find(skills.getWindow().getDecorView(), "已获得"));
        tappable(find(skills.getWindow().getDecorView(), "获取方式")).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView health = dialog.findViewById(R.id.healthStateTv);
        assertEquals("已上传", health.getText().toString());
        health.performClick();
        assertEquals(RiderHealthCertificateDetailActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void healthCertificateIsShownFromTheServer() {
        signIn();
        Activity detail = Robolectric.buildActivity(RiderHealthCertificateDetailActivity.class).setup().get();
        TextView code = detail.findViewById(R.id.riderHealthCertificateCodeTv);
        idleUntil("certificate", () -> code.getText().length() > 0);

        assertEquals("HC0001", code.getText().toString());
        assertEquals("2027年12月31日", ((TextView) detail.findViewById(R.id.riderHealthCertificateExpiredTimeTv)).getText().toString());
        assertEquals("朝阳区疾控中心", ((TextView) detail.findViewById(R.id.riderHealthCertificateIssuedByTv)).getText().toString());
        tappable(find(detail.getWindow().getDecorView(), "办证指南")).performClick();
        idleUntil("guide page", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(server.url() + "/healthcard", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void certificateWithoutCodeDateOrPhotoIsRefused() {
        signIn();
        Activity edit = Robolectric.buildActivity(RiderHealthCertificateEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.riderHealthCertificateCodeEt)).setText("HC0002");

        edit.findViewById(R.id.reSubmitBottomButton).performClick();

        assertEquals("请完善信息", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(null, server.lastFields("/rider/modifyhealthcardinfo"));
    }

    @Test
    public void certificatePhotoIsUploadedAndTheCertificateSubmitted() throws Exception {
        signIn();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity edit = Robolectric.buildActivity(RiderHealthCertificateEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.riderHealthCertificateCodeEt)).setText("HC0002");
        edit.findViewById(R.id.riderHealthCertificateExpiredTimeTv).performClick();
        find(shadowOf(app).getLatestPopupWindow().getContentView(), "确定").performClick();
        // the photo: shoot button -> source menu -> camera, which returns the shot picture
        edit.findViewById(R.id.riderHealthCertificateEditPicShootIv).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        idleUntil("source menu", () -> find(menu.getContentView(), "拍照") != null);
        tappable(find(menu.getContentView(), "拍照")).performClick();
        shoot(edit, shadowOf(edit).getNextStartedActivityForResult().intent);
        idleUntil("photo uploaded", () -> server.lastFields("/rider/uploadpic") != null
                && ((PicUrlData) edit.findViewById(R.id.riderHealthCertificateEditPicUploadIv).getTag()).getRemote() != null);

        edit.findViewById(R.id.reSubmitBottomButton).performClick();
        tappable(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "上传审核")).performClick();
        idleUntil("submitted", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, String> sent = server.lastFields("/rider/modifyhealthcardinfo");
        assertEquals("HC0002", sent.get("health_card"));
        assertTrue(sent.get("pic_urls").startsWith(server.url() + "/pic/"));
        assertEquals("2", server.lastFields("/rider/uploadpic").get("type"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        signIn();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rlAboutus).performClick();

        Activity about = Robolectric.buildActivity(AboutusActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        assertEquals("版本号：" + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
    }

    @Test
    public void voiceAssistantNeedsTheMicrophonePermission() {
        rider.put("is_audio_ai_open", "1");
        signIn();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        switchVoiceOn(settings);

        assertEquals("请到系统权限管理设置信任该应用", ShadowToast.getTextOfLatestToast());
        assertFalse(new PreferenceStore(app, "knight").getBoolean("useASR", true));
    }

    @Test
    public void voiceAssistantIsSavedOnWhenAllowed() {
        rider.put("is_audio_ai_open", "1");
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        switchVoiceOn(settings);

        assertTrue(new PreferenceStore(app, "knight").getBoolean("useASR", false));
    }

    private static void switchVoiceOn(Activity settings) {
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlAsrSwitch).getVisibility());
        settings.findViewById(R.id.cbView).performClick();
        tappable(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定")).performClick();
    }
}
