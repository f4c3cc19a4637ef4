package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solrodor.knight.pass.SFPassActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class StartTest extends AppTestBase {
    @Test
    public void withoutSessionTheSplashOpensSignIn() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SFPassActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSessionTheSplashOpensHome() {
        signIn();
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil("home started", () -> app.peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
