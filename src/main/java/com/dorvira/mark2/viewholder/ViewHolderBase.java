package com.dorvira.mark2.viewholder;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * A list row inflated from its layout, with its views bound.
 */
public class ViewHolderBase extends RecyclerView.ViewHolder {

    public ViewHolderBase(ViewGroup parent, @LayoutRes int layoutId) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        ButterKnife.bind(this, itemView);
    }
}
