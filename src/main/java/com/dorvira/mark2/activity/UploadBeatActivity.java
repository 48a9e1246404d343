/*
 * Screen for uploading a beat that shows the SoundCloud upload fragment directly. The bound pager
 * and tabs are hidden, and the fragment is placed in fragmentContainer. ViewPagerAdapter describes
 * a two-tab layout, device upload then SoundCloud, with fixed titles.
 */
package com.dorvira.mark2.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.UploadFromDeviceFragment;
import com.dorvira.mark2.fragments.UploadFromSoundCloudFragment;

public class UploadBeatActivity extends BaseActivity {
    private static final int UPLOAD_TAB_INDEX = 0;
    private static final boolean UPLOAD_FROM_DEVICE_ENABLED = false;
    private static final int SOUNDCLOUD_TAB_INDEX = 1;

    @BindView(R.id.pager)
    ViewPager viewPager;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_beat);
        ButterKnife.bind(this);

        setupToolbar();

        // GONE takes both views out of the layout, leaving the space to the fragment container.
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);

        // Only on first creation. After recreation the fragment manager restores the added
        // fragment itself, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, UploadFromSoundCloudFragment.newInstance()).commit();
        }
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again later for the
     * same position.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        UploadFromDeviceFragment deviceFragment;
        final int PAGE_COUNT = 2;
        private String tabtitles[] = new String[]{"Upload", "From SoundCloud"};

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 creates a new device fragment on each call and stores it in
            // deviceFragment, replacing the earlier one. Position 1 creates a SoundCloud fragment.
            // Any other position returns null.
            switch (position) {

                case 0:
                    deviceFragment = UploadFromDeviceFragment.newInstance();
                    return deviceFragment;

                case 1:
                    return UploadFromSoundCloudFragment.newInstance();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes the fixed titles directly, so a position outside 0 to 1 throws
            // ArrayIndexOutOfBoundsException.
            return tabtitles[position];
        }
    }
}
