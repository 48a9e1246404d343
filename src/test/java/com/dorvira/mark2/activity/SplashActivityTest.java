package com.dorvira.mark2.activity;

import android.view.View;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.video.SplashVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    @Test
    public void launcherPlaysTheShowcaseAndOffersSignIn() {
        SplashActivity splash = launch();
        SplashVideoPlayer player = (SplashVideoPlayer) splash.findViewById(R.id.preview);
        await(() -> ReflectionHelpers.getField(player, "mVideoUrls") != null);

        String media = "http://localhost:18080/media/users/";
        assertArrayEquals(new String[]{media + "1/recordings/1/video.mp4", media + "2/recordings/2/video.mp4",
                media + "1/recordings/3/video.mp4"}, ReflectionHelpers.getField(player, "mVideoUrls"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.previewHolder).getVisibility());
        for (int id : new int[]{R.id.bottom_layout, R.id.button_email_login, R.id.button_google_login,
                R.id.button_facebook_login, R.id.terms_button}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
    }
}
