package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.evrario.pass.ui.PassUIConfigBuilder;
import com.evrario.pass.ui.PassUIManager;
import com.evrario.pass.ui.forgetpassword.ForgetPasswordRootFragment;
import com.evrario.pass.ui.login.LoginPwdFragment;
import com.evrario.pass.ui.login.LoginSmsFragment;
import com.evrario.pass.ui.register.RegisterRootFragment;
import com.evrario.pass.ui.reset.ForgotPwdFragment;
import com.evrario.pass.ui.reset.ResetPasswordFragment;
import com.evrario.pass.ui.view.CaptchaImageView;
import com.solrodor.knight.global.WebActivity;
import com.solrodor.knight.managers.LoginManager;
import com.solrodor.knight.managers.RiderManager;
import com.solrodor.knight.pass.SFPassActivity;
import com.solrodor.knight.setting.SettingActivity;
import com.solrodor.standin.PassState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SignInTest extends AppTestBase {
    private static final String PHONE = PassState.SEED_PHONE;
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void passwordWithRightCaptchaLoadsRiderAndOpensHome() {
        passwordLogin(open(-1), PassState.SEED_PASSWORD);
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(LoginManager.Companion.getInstance().tokenExist());
        assertNotNull(RiderManager.Companion.getInstance().getRiderInfoModel());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndNewCaptcha() {
        View login = passwordLogin(open(-1), "wrong-pass");
        String used = text(login, R.id.et_captcha);
        idleUntil("error", () -> !text(login, R.id.txt_error).isEmpty());
        assertEquals("用户名或密码错误", text(login, R.id.txt_error));
        idleUntil("new captcha", () -> !used.equals(server.captcha()));
        assertFalse(LoginManager.Companion.getInstance().tokenExist());
    }

    @Test
    public void emptyCaptchaKeepsLoginDisabledAndSendsNothing() {
        View login = fragmentView(open(-1), LoginPwdFragment.class);
        type(login, R.id.et_username, PHONE);
        type(login, R.id.editPasswordEt, PassState.SEED_PASSWORD);
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入完整信息", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(server.lastFields("/api/login"));
    }

    @Test
    public void smsCodeCountsDownAndLogsIn() {
        SFPassActivity activity = open(-1);
        fragmentView(activity, LoginPwdFragment.class).findViewById(R.id.btn_switch).performClick();
        View sms = fragmentView(activity, LoginSmsFragment.class);
        type(sms, R.id.edt_phone, PHONE);
        sms.findViewById(R.id.btn_send_sms).performClick();
        idleUntil("code sent", () -> server.smsCode(PHONE) != null && !sms.findViewById(R.id.btn_send_sms).isEnabled());
        assertTrue(text(sms, R.id.btn_send_sms).startsWith("重新获取("));
        type(sms, R.id.edt_sms_code, server.smsCode(PHONE));
        sms.findViewById(R.id.btn_login).performClick();
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void wrongSmsCodeShowsServerError() {
        SFPassActivity activity = open(1002);
        View sms = fragmentView(activity, LoginSmsFragment.class);
        type(sms, R.id.edt_phone, PHONE);
        type(sms, R.id.edt_sms_code, "000000");
        sms.findViewById(R.id.btn_login).performClick();
        idleUntil("error", () -> !text(sms, R.id.txt_error).isEmpty());
        assertEquals("短信验证码错误", text(sms, R.id.txt_error));
    }

    @Test
    public void errno30002ForcesNewPasswordThenSignsIn() {
        server.pass.requireNewPassword(PHONE);
        SFPassActivity activity = open(-1);
        passwordLogin(activity, PassState.SEED_PASSWORD);
        idleUntil("reset screen", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "密码过于简单，请设置新密码") != null);
        ShadowDialog.getLatestDialog().dismiss();
        View reset = activity.findViewById(R.id.et_new_pwd).getRootView();
        type(reset, R.id.et_new_pwd, "newpass1");
        type(reset, R.id.et_confirm_new_pwd, "newpass1");
        reset.findViewById(R.id.btn_confirm).performClick();
        assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(server.pass.passwordIs(PHONE, "newpass1"));
    }

    /** The pass module's forgot-password link, on as the module offers it (the app's config turns it off). */
    @Test
    public void forgotPasswordSetsANewOneAfterAnSmsCode() {
        PassUIManager.INSTANCE.setPassUIConfig(new PassUIConfigBuilder(RuntimeEnvironment.getApplication()).build());
        SFPassActivity activity = open(-1);
        fragmentView(activity, LoginPwdFragment.class).findViewById(R.id.btn_forgot_pwd).performClick();
        idleUntil("forgot screen", () -> !fragments(activity, ForgotPwdFragment.class).isEmpty());
        View forgot = fragmentView(activity, ForgotPwdFragment.class);
        type(forgot, R.id.edt_phone, PHONE);
        forgot.findViewById(R.id.btn_send_sms).performClick();
        idleUntil("code sent", () -> server.smsCode(PHONE) != null);
        type(forgot, R.id.edt_sms_code, server.smsCode(PHONE));
        forgot.findViewById(R.id.btn_confirm).performClick();
        idleUntil("new password screen", () -> !fragments(activity, ResetPasswordFragment.class).isEmpty());
        View reset = fragmentView(activity, ResetPasswordFragment.class);
        type(reset, R.id.et_new_pwd, "newpass1");
        type(reset, R.id.et_confirm_new_pwd, "newpass1");
        reset.findViewById(R.id.btn_confirm).performClick();
        idleUntil("back to sign-in", () -> fragmentView(activity, LoginPwdFragment.class).isShown());
        assertTrue(server.pass.passwordIs(PHONE, "newpass1"));
    }

    @Test
    public void registerButtonOpensRegisterPage() {
        open(-1).findViewById(R.id.riderRegisterBtn).performClick();
        Intent web = nextActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url() + "/register", web.getStringExtra("url"));
    }

    @Test
    public void changePasswordFromRiderInfo() {
        signIn();
        SFPassActivity activity = open(1003);
        View form = fragmentView(activity, RegisterRootFragment.class);
        type(form, R.id.et_old_pwd, PassState.SEED_PASSWORD);
        type(form, R.id.et_new_pwd, "newpass1");
        type(form, R.id.et_confirm_new_pwd, "newpass1");
        form.findViewById(R.id.btn_confirm).performClick();
        idleUntil("done", activity::isFinishing);
        assertEquals("修改密码成功", toastText());
        assertTrue(server.pass.passwordIs(PHONE, "newpass1"));
    }

    @Test
    public void changePasswordChecksOldPasswordAndEmptyField() {
        signIn();
        View form = fragmentView(open(1003), RegisterRootFragment.class);
        form.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入完整信息", ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_old_pwd, "not-it");
        type(form, R.id.et_new_pwd, "newpass1");
        type(form, R.id.et_confirm_new_pwd, "newpass1");
        form.findViewById(R.id.btn_confirm).performClick();
        idleUntil("error", () -> !text(form, R.id.tv_error).isEmpty());
        assertEquals("原密码错误", text(form, R.id.tv_error));
    }

    @Test
    public void changePhoneVerifiesOldPhoneThenBindsNewAndSignsOut() {
        signIn();
        SFPassActivity activity = open(1004);
        View first = fragmentView(activity, ForgetPasswordRootFragment.class);
        assertEquals(PHONE, text(first, R.id.edt_phone));
        first.findViewById(R.id.btn_send_sms).performClick();
        idleUntil("code to old phone", () -> server.smsCode(PHONE) != null);
        type(first, R.id.edt_sms_code, server.smsCode(PHONE));
        first.findViewById(R.id.btn_confirm).performClick();
        idleUntil("second step", () -> fragments(activity, ForgetPasswordRootFragment.class).size() == 2);
        View second = fragments(activity, ForgetPasswordRootFragment.class).get(1).getView();
        String newPhone = "13900000009";
        type(second, R.id.edt_phone, newPhone);
        second.findViewById(R.id.btn_send_sms).performClick();
        idleUntil("code to new phone", () -> server.smsCode(newPhone) != null);
        type(second, R.id.edt_sms_code, server.smsCode(newPhone));
        second.findViewById(R.id.btn_confirm).performClick();
        idleUntil("done", activity::isFinishing);
        assertEquals("修改手机号成功", toastText());
        assertTrue(server.pass.passwordIs(newPhone, PassState.SEED_PASSWORD));
        assertFalse(LoginManager.Companion.getInstance().tokenExist());
    }

    @Test
    public void logoutFromSettingsEndsSessionAndStartGoesToSignIn() {
        String stoken = signIn()[1];
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rlLogout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(viewWithText(confirm.getWindow().getDecorView(), "退出当前账号？"));
        viewWithText(confirm.getWindow().getDecorView(), "确定").performClick();
        idleUntil("server session ended", () -> server.pass.uidOf(stoken) == null);
        assertTrue(settings.isFinishing());
        assertFalse(LoginManager.Companion.getInstance().tokenExist());
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(SFPassActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void serverExpiryOnARiderRequestSignsOut() {
        String uid = signIn()[0];
        server.pass.expireSessions(uid);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil("signed out", () -> !LoginManager.Companion.getInstance().tokenExist());
        assertEquals("登录已失效，请重新登录", toastText());
        assertTrue(home.isFinishing());
    }

    // ---- helpers ----

    /** The sign-in screen as SFPassActivity.start(ctx, code) opens it (-1: as the splash opens it). */
    private SFPassActivity open(int requestCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SFPassActivity.class);
        if (requestCode != -1) intent.putExtra("request_code", requestCode);
        SFPassActivity activity = Robolectric.buildActivity(SFPassActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** Fills the password form with the seed phone, the given password and the captcha on the image; taps log in. */
    private View passwordLogin(SFPassActivity activity, String password) {
        View login = fragmentView(activity, LoginPwdFragment.class);
        CaptchaImageView captcha = login.findViewById(R.id.img_view_captcha);
        idleUntil("captcha", () -> !captcha.getCaptchaToken().isEmpty());
        type(login, R.id.et_username, PHONE);
        type(login, R.id.editPasswordEt, password);
        type(login, R.id.et_captcha, server.captcha());
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private Intent nextActivity() {
        idleUntil("next screen", () -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View viewWithText(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (TextView t : texts) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    private static View fragmentView(FragmentActivity activity, Class<? extends Fragment> type) {
        List<Fragment> found = fragments(activity, type);
        assertFalse("no " + type.getSimpleName(), found.isEmpty());
        return found.get(0).getView();
    }

    private static List<Fragment> fragments(FragmentActivity activity, Class<? extends Fragment> type) {
        List<Fragment> out = new ArrayList<>();
        walk(activity.getSupportFragmentManager().getFragments(), type, out);
        return out;
    }

    private static void walk(List<Fragment> list, Class<? extends Fragment> type, List<Fragment> out) {
        for (Fragment f : list) {
            if (f == null) continue;
            if (type.isInstance(f) && f.getView() != null) out.add(f);
            walk(f.getChildFragmentManager().getFragments(), type, out);
        }
    }
}
