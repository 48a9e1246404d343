/*
 * A single screen with a reset button. A tap calls SettingsManager.resetSettings and then confirms
 * with an info message.
 */
package com.dorvira.mark2.activity;

import android.os.Bundle;
import android.view.View;

import com.dorvira.mark2.R;
import com.dorvira.mark2.util.SettingsManager;
import com.dorvira.mark2.util.Util;

/**
 * The app's settings: the welcome screen and the recorder's tips can be shown again.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        setTitle(R.string.title_settings);
        findViewById(R.id.reset_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset happens at once, with no confirmation dialog, and the message is shown
                // only after resetSettings returns.
                SettingsManager.resetSettings();
                Util.showInfo(getString(R.string.settings_reset));
            }
        });
    }
}
