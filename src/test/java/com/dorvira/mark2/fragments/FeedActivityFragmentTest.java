package com.dorvira.mark2.fragments;

import android.support.v7.widget.RecyclerView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.FeedActivity;
import com.dorvira.mark2.activity.RecordingDetailActivity;
import com.dorvira.mark2.activity.UserDetailsActivity;
import com.dorvira.mark2.viewholder.FeedActivityViewHolder;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityFragmentTest extends AppTest {

    @Test
    public void showsWhoFollowedLikedAndResharedAndOpensThem() {
        account("ada", "secret1");
        long ada = signIn("ada", "secret1").id();
        Recording take = record(1, "my #nightdrive take");
        account("bo", "secret1");
        signIn("bo", "secret1");
        follow(ada);
        new Recording(new RecordingBean(take.id())).setFavourite(true).toBlocking().first();
        new Recording(new RecordingBean(take.id())).reSolo(true).toBlocking().first();

        signIn("ada", "secret1");
        launch();
        FeedActivity feed = next(FeedActivity.class);
        FeedActivityFragment activity = (FeedActivityFragment) feed.getSupportFragmentManager().getFragments().get(1);
        RecyclerView list = (RecyclerView) activity.getView().findViewById(R.id.listView);
        await(() -> row(list, 0, FeedActivityViewHolder.class).mDesc.getText().toString().contains("Night Drive"));
        assertEquals(feed.getString(R.string.x_shared_recording_y, "bo", "Night Drive"), row(list, 0, FeedActivityViewHolder.class).mDesc.getText().toString());
        assertEquals(feed.getString(R.string.x_liked_recording_y, "bo", "Night Drive"), row(list, 1, FeedActivityViewHolder.class).mDesc.getText().toString());
        assertEquals(feed.getString(R.string.x_followed_you, "bo"), row(list, 2, FeedActivityViewHolder.class).mDesc.getText().toString());

        click(row(list, 0, FeedActivityViewHolder.class).itemView);
        next(RecordingDetailActivity.class);
        click(row(list, 2, FeedActivityViewHolder.class).itemView);
        next(UserDetailsActivity.class);
    }
}
