package com.dorvira.mark2.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.dorvira.mark2.R;

/** SoundCloud track item view holder. */
public class SoundCloudTrackViewHolder extends ViewHolderBase {
    /**
     * Uses item_soundcloud_track; title, image and format must exist there with the declared
     * types.
     */
    public SoundCloudTrackViewHolder(ViewGroup v) {
        super(v, R.layout.item_soundcloud_track);
    }

    /** Title of track. */
    @BindView(R.id.title)
    public TextView mTitle;

    /** Image of recording. */
    @BindView(R.id.image)
    public ImageView mImage;

    /** Format of track. */
    @BindView(R.id.format)
    public TextView mFormat;
}
