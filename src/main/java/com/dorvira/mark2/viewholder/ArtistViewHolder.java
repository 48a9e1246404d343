/*
 * Holds one list row for an artist, built from the artist item layout, with its name text bound by
 * id.
 */
package com.dorvira.mark2.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.dorvira.mark2.R;

/** Artist item view holder. */
public class ArtistViewHolder extends ViewHolderBase {

    /** Name of artist. */
    @BindView(R.id.name)
    public TextView mName;

    public ArtistViewHolder(ViewGroup v) {
        super(v, R.layout.item_artist);
    }
}
