package com.dorvira.mark2.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.dorvira.mark2.R;

/** Feed activity item view holder. */
public class FeedActivityViewHolder extends ViewHolderBase {
    /**
     * Uses item_feed_activity; desc, user_image and recording_image must exist there with the
     * declared view types.
     */
    public FeedActivityViewHolder(ViewGroup v) {
        super(v, R.layout.item_feed_activity);
    }

    /** Description of the activity.  */
    @BindView(R.id.desc)
    public TextView mDesc;

    /** Image of the user who did the activity.  */
    @BindView(R.id.user_image)
    public ImageView mUserImage;

    /** Image of the recording involved in the action. */
    @BindView(R.id.recording_image)
    public ImageView mRecordingImage;
}
