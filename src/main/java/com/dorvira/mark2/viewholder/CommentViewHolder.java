package com.dorvira.mark2.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.dorvira.mark2.R;

/** Recording comment view holder. */
public class CommentViewHolder extends ViewHolderBase {
    /**
     * Uses item_comment; every id below must exist in that layout with a matching view type, or
     * binding fails.
     */
    public CommentViewHolder(ViewGroup v) {
        super(v, R.layout.item_comment);
    }

    /** Text of the comment. */
    @BindView(R.id.comment)
    public TextView mText;

    /**
     * Image of the user.
     */
    @BindView(R.id.image)
    public ImageView mImage;

    /**
     * Name of the author.
     */
    @BindView(R.id.name)
    public TextView mAuthor;

    /**
     * Time of the comment.
     */
    @BindView(R.id.time)
    public TextView mTime;

    /** Options button for comments. */
    @BindView(R.id.options)
    public View mOptionsButton;
}
