/*
 * Holds the views of one feed row for a recording, built from the feed recording layout: a video
 * player, follow, share and options controls, title and description, and favourite, re-solo and
 * comment counts with their buttons. Each public field is bound by ButterKnife to the view with
 * its annotated id, so every such id must exist in that layout with a matching view type.
 */
package com.dorvira.mark2.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.video.PSVideoPlayer;
import com.dorvira.mark2.layout.FollowButton;

/** Recording details view holder. */
public class FeedRecordingViewHolder extends ViewHolderBase {
    public FeedRecordingViewHolder(ViewGroup v) {
        super(v, R.layout.item_feed_recording);
    }

    /**
     * Custom player view from the video fragments package, so the layout must declare this id with
     * that player class.
     */
    @BindView(R.id.video_player)
    public PSVideoPlayer mVideoPlayer;

    /** Share button. */
    @BindView(R.id.share_button)
    public View mShareButton;

    /** Options button. */
    @BindView(R.id.options_button)
    public View mOptionsButton;

    @BindView(R.id.author)
    public TextView mAuthor;

    /**
     * Custom follow button from the layout package, bound by id like the plain views.
     */
    @BindView(R.id.follow_button)
    public FollowButton mFollowButton;

    @BindView(R.id.title)
    public TextView mTitle;

    @BindView(R.id.detailsLayout)
    public ViewGroup mDetailsLayout;

    /** Description. */
    @BindView(R.id.desc)
    public TextView mDesc;

    @BindView(R.id.favourite_count)
    public TextView mFavouriteCount;

    @BindView(R.id.resolo_count)
    public TextView mReSoloCount;

    @BindView(R.id.comment_count)
    public TextView mCommentCount;

    @BindView(R.id.favourite_button)
    public AppCompatImageView mFavouriteButton;

    @BindView(R.id.resolo_button)
    public AppCompatImageView mReSoloButton;

    @BindView(R.id.favourite_button_holder)
    public View mFavouriteButtonHolder;

    @BindView(R.id.resolo_button_holder)
    public View mReSoloButtonHolder;

    @BindView(R.id.comment_button_holder)
    public View mCommentButtonHolder;

    @BindView(R.id.state_icon)
    public ImageView mStateIcon;
}
