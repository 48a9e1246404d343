package com.dorvira;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher under Robolectric, with the server replacements, and
 * saves what it shows under target/screenshots. Not a test (the normal test run leaves it out):
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        runFor(4000);
        screenshot(activity, "start-1");
        // Past the splash's time-out.
        runFor(7000);
        screenshot(activity, "start-2");
    }
}
