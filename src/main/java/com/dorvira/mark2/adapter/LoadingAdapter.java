package com.dorvira.mark2.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dorvira.mark2.R;
import com.dorvira.mark2.viewholder.ViewHolderBase;

/**
 * A list of one loading row, shown while the real list's content is on its way.
 */
public class LoadingAdapter extends RecyclerView.Adapter<ViewHolderBase> {

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderBase(parent, R.layout.item_loading);
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
