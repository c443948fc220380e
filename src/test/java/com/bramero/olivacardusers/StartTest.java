package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;

import com.bramero.olivacardusers.activities.IntroActivity;
import com.bramero.olivacardusers.activities.IntroTabbedActivity;
import com.bramero.olivacardusers.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void newInstallOpensTheIntroPager() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(IntroTabbedActivity.class.getName(), started(intro).getComponent().getClassName());
    }

    @Test
    public void storedCardOpensMain() throws Exception {
        signIn("OC1001", "olivaolive1");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(intro).getComponent().getClassName());
    }
}
