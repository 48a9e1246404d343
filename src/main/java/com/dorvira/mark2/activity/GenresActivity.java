/*
 * Starts with a GenresFragment. When that fragment reports a pack through GenreListener, a
 * StoreFragment for that pack replaces it in the same container.
 */
package com.dorvira.mark2.activity;

import android.os.Bundle;

import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.GenresFragment;
import com.dorvira.mark2.fragments.StoreFragment;
import com.dorvira.model.data.packs.PackBean;

/**
 * Choosing a beat: the packs, then the songs of the pack picked.
 */
public class GenresActivity extends BaseActivity implements GenresFragment.GenreListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setupToolbar();
        // The list is added only on first creation, so recreation doesn't place a second list over
        // the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, GenresFragment.newInstance()).commit();
        }
    }

    @Override
    public void showGenreSelected(PackBean pack) {
        // The change is added to the back stack, so Back returns to the pack list instead of
        // leaving the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, StoreFragment.newInstance(pack))
                .addToBackStack(null)
                .commit();
    }
}
