/*
 * Hosts ArtistDetailsFragment in a single container and passes it the ArtistBean that was
 * serialized into the launching Intent under Constants.ITEM_DATA.
 */
package com.dorvira.mark2.activity;

import android.os.Bundle;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.ArtistDetailsFragment;
import com.dorvira.model.data.artist.ArtistBean;

public class ArtistDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setupToolbar();
        ArtistBean artist = (ArtistBean) getIntent().getSerializableExtra(Constants.ITEM_DATA);
        ArtistDetailsFragment fragment = ArtistDetailsFragment.newInstance(artist);
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the earlier fragment, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
