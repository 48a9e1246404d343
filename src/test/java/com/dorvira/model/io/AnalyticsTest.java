/*
 * Launches the app and checks two effects of its start. The Mixpanel instance for the app's token
 * gets its screen super property set to Onboarding. The default uncaught-exception handler becomes
 * Google Analytics' ExceptionReporter.
 */
package com.dorvira.model.io;

import android.app.Application;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.google.android.gms.analytics.ExceptionReporter;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTest {

    @Test
    public void theAppStartsAnalyticsAndItsScreensReachMixpanel() {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // MixpanelAPI.getInstance gives the instance kept for this token, so the test reads the
        // super properties the app registered on it.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, app.getString(R.string.mixpanel_token));
        await(() -> "Onboarding".equals(mixpanel.getSuperProperties().optString(Analytics.PARAM_SCREEN)));
        // Crashes are reported before they reach the previous handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
    }
}
