package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solrodor.knight.pass.SFPassActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void withoutSessionTheSplashOpensSignIn() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SFPassActivity.class.getName(), next.getComponent().getClassName());
    }
}
