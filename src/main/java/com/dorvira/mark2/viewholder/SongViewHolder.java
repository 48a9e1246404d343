/*
 * Holds one recording row built from the song item layout: title, artist name and image, plus
 * play, pause and loading views, each bound by id.
 */
package com.dorvira.mark2.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.dorvira.mark2.R;

/**
 * Recording item view holder.
 */
public class SongViewHolder extends ViewHolderBase {
    public SongViewHolder(ViewGroup v) {
        super(v, R.layout.item_song);
    }

    @BindView(R.id.title)
    public TextView mTitle;

    @BindView(R.id.image)
    public ImageView mImage;

    @BindView(R.id.artistname)
    public TextView mArtist;

    /**
     * Play and pause are separate image views rather than one toggled icon.
     */
    @BindView(R.id.play_button)
    public ImageView mPlayButton;

    @BindView(R.id.pause_button)
    public ImageView mPauseButton;

    @BindView(R.id.loading_anim)
    public ProgressBar mLoadingAnimation;

}
