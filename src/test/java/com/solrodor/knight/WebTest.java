package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrodor.knight.global.RuleActivity;
import com.solrodor.knight.global.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The H5 page with its websdk links (title, right button, new page, share to WeChat) and the rule page. */
public class WebTest extends AppTestBase {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        signIn();
    }

    @Test
    public void pageLoadsItsUrl() {
        Activity web = open("https://h5.example/activity");
        assertEquals("https://h5.example/activity", shadowOf((WebView) web.findViewById(R.id.mWebView)).getLastLoadedUrl());
    }

    @Test
    public void changeTitleLinkSetsTheTitle() {
        Activity web = open("https://h5.example/activity");
        click(web, "knight://websdk?action=changeTitle&title=" + android.net.Uri.encode("冲单奖励"));
        assertEquals("冲单奖励", ((TextView) web.findViewById(R.id.mTitleText)).getText().toString());
    }

    @Test
    public void rightButtonLinkShowsATextButtonThatOpensItsPage() {
        Activity web = open("https://h5.example/activity");
        click(web, "knight://websdk?action=rightBtn&params=" + params("{\"text\":\"规则\",\"link\":\"rules/reward\"}"));

        assertEquals("规则", ((TextView) web.findViewById(R.id.mRightText)).getText().toString());
        web.findViewById(R.id.rightLayout).performClick();
        assertEquals("https://app.example/rules/reward", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void newPageLinkOpensAnotherWebPage() {
        Activity web = open("https://h5.example/activity");
        click(web, "knight://websdk?action=newPage&params=" + params("{\"url\":\"https://h5.example/detail\"}"));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://h5.example/detail", next.getStringExtra("url"));
    }

    @Test
    public void shareLinkWithoutWeChatInstalledSaysSo() {
        Activity web = open("https://h5.example/activity");
        click(web, "knight://websdk?action=share&params=" + params("{\"title\":\"邀请好友\",\"content\":\"一起送外卖\","
                + "\"imgurl\":\"https://h5.example/icon.png\",\"shareurl\":\"https://h5.example/invite\",\"to\":\"wx\"}"));
        assertEquals("您尚未安装微信！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherAppLinkGoesToTheSystem() {
        Activity web = open("https://h5.example/activity");
        click(web, "tel:4008111111");

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("tel:4008111111", next.getDataString());
    }

    @Test
    public void rulePageLoadsItsUrl() {
        Intent intent = new Intent(app, RuleActivity.class).putExtra("url", "https://rules.example/deposit");
        Activity rule = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
        assertEquals("https://rules.example/deposit", shadowOf((WebView) rule.findViewById(R.id.mWebView)).getLastLoadedUrl());
    }

    private Activity open(String url) {
        return Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", url)).setup().get();
    }

    /** The page follows a link: the WebView asks its client, as it does for a navigation. */
    private static void click(Activity web, String link) {
        WebView view = web.findViewById(R.id.mWebView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    private static String params(String json) {
        return android.net.Uri.encode(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }
}
