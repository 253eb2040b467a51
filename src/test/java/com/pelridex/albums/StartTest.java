/*
 * Checks the two launch paths under Robolectric: a bare start must open the setup screen in setup
 * mode 1, and a completed first run must end on the startup activity.
 */
package com.pelridex.albums;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartOpensTheSetupScreen() throws Exception {
        Activity activity = Launcher.start();
        assertEquals(SetupActivity.class, activity.getClass());
        // The extra defaults to 0 in this read, so getting 1 shows that the launch set it.
        assertEquals(1, activity.getIntent().getIntExtra("setup_mode", 0));
    }

    @Test
    public void firstRunEndsOnTheMainScreen() throws Exception {
        assertEquals(StartupActivity.class, Launcher.firstRun().getClass());
    }
}
