/*
 * Holds one genre tile, built from the genre item layout, with its image view bound by id for the
 * caller to fill.
 */
package com.dorvira.mark2.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;

import com.dorvira.mark2.R;

/** Genre view holder in genre view. */
public class GenreItemViewHolder extends ViewHolderBase {
    public GenreItemViewHolder(ViewGroup v) {
        super(v, R.layout.item_genre);
    }

    /**
     * Genre image.
     */
    @BindView(R.id.imageView)
    public ImageView mImageView;
}
