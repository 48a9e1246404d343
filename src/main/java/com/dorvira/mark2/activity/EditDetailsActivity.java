/*
 * Hosts an EditDetailsFragment under the toolbar.
 */
package com.dorvira.mark2.activity;

import android.os.Bundle;

import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.EditDetailsFragment;

/**
 * Editing one's own profile; the fragment sets the result and finishes.
 */
public class EditDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setupToolbar();
        // The fragment is added only on first creation. On recreation the manager restores it, and
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, EditDetailsFragment.newInstance()).commit();
        }
    }
}
