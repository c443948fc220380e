/*
 * Robolectric tests of where the app starts and of the intro pager. IntroActivity routes to
 * IntroTabbedActivity when no user is stored and to MainActivity after a sign-in. The pager has
 * two pages, and clicking intro_txt starts SignInActivity and closes the intro.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.bramero.olivacardusers.activities.IntroActivity;
import com.bramero.olivacardusers.activities.IntroTabbedActivity;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.activities.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void newInstallOpensTheIntroPager() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(IntroTabbedActivity.class.getName(), started(intro).getComponent().getClassName());
        // no user is stored, however often it is asked for
        assertNull(dataService().getUserInfo());
        assertNull(dataService().getUserInfo());
    }

    @Test
    public void storedCardOpensMain() throws Exception {
        signIn("OC1001", "olivaolive1");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(intro).getComponent().getClassName());
    }

    @Test
    public void introPagesThroughItsTabsAndGetsStarted() throws Exception {
        IntroTabbedActivity intro = Robolectric.buildActivity(IntroTabbedActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Moves to the second and last page; idle() lets the pager lay it out before intro3 is
        // looked up.
        pager.setCurrentItem(1);
        idle();
        assertNotNull(intro.findViewById(R.id.intro3));
        intro.findViewById(R.id.intro_txt).performClick();
        assertEquals(SignInActivity.class.getName(), started(intro).getComponent().getClassName());
        // isFinishing shows that the intro closed itself after starting sign-in.
        assertTrue(intro.isFinishing());
    }
}
