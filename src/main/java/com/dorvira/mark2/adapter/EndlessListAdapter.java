/*
 * Drives a RecyclerView over a growing list. While more pages may exist it shows the items
 * followed by one loading row, and once paging stops with an empty list it shows a single
 * empty-state row. Binding the loading row sets the loading flag and asks the subclass for the
 * next page through loadMore. The subclass answers with addItems or setError, which clear the
 * flag, decide from the page size whether more pages remain and schedule a refresh. Subclasses
 * supply the item view holders and bind them.
 */
package com.dorvira.mark2.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.Util;
import com.dorvira.mark2.viewholder.ViewHolderBase;

import java.util.ArrayList;
import java.util.List;

public abstract class EndlessListAdapter<T extends ViewHolder, E> extends
		RecyclerView.Adapter<ViewHolder> {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_LOADING = 1;
	private static final int TYPE_EMPTY = 2;

	public boolean hasMore = true;
	public boolean loading = false;

	private String mNoItemsText;
	private String mNoItemsHeaderText;
	private int page = 0;

	protected List<E> mDataset;
	private int mItemsPerPage;

	protected class NoItemsViewHolder extends ViewHolderBase {
		@BindView(R.id.no_items_text) TextView mNoItemsText;
		@BindView(R.id.no_items_header) public TextView mNoItemsHeader;

		public NoItemsViewHolder(ViewGroup v) {
			this(v, R.layout.item_no_results);
		}

		public NoItemsViewHolder(ViewGroup v, int layoutId) {
			super(v, layoutId);
		}
	}

	protected class LoadingViewHolder extends ViewHolderBase {
		public LoadingViewHolder(ViewGroup v) {
			super(v, R.layout.item_loading);
		}
	}

	public EndlessListAdapter(List<E> myDataset, String noItemsHeader,
			String noItemsText, int itemsPerPage) {
		this.mItemsPerPage = itemsPerPage;
		this.mDataset = myDataset;
		this.mNoItemsText = noItemsText;
		this.mNoItemsHeaderText = noItemsHeader;
	}

	public EndlessListAdapter(List<E> myDataset, String noItemsText) {
		this(myDataset, null, noItemsText, DorviRaEngine.engine().itemsPerPage());
	}

	public EndlessListAdapter(String noItemsText) {
		this(new ArrayList<E>(), noItemsText);
	}

	public EndlessListAdapter() {
		this("No items!");
	}

	public abstract void loadMore(int page);

	public void addItems(List<? extends E> newItems) {
		// A short page ends paging: with 20 items per page, a reply of 20 keeps hasMore true,
		// while a reply of 7 sets it false.
		this.hasMore = newItems.size() >= this.mItemsPerPage;
		this.loading = false;
		this.mDataset.addAll(newItems);
		// The refresh runs on a later pass of the calling thread's message queue, and new
		// Handler() needs a Looper on that thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				EndlessListAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public void setError() {
		// An error is treated as an empty page, which stops paging and clears loading, so the
		// empty row can appear if nothing was loaded.
		addItems(new ArrayList<E>());
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == EndlessListAdapter.TYPE_LOADING) {
			return new LoadingViewHolder(parent);
		} else if (viewType == EndlessListAdapter.TYPE_EMPTY) {
			return new NoItemsViewHolder(parent);
		} else {
			return getEndlessViewHolder(parent, viewType);
		}
	}

	protected abstract T getEndlessViewHolder(ViewGroup parent, int viewType);

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		if (this.getItemViewType(position) == EndlessListAdapter.TYPE_LOADING) {
			// The flag keeps repeated binds of the loading row from requesting a page twice; page
			// starts at 0, so the first request is page 1.
			if (this.loading == false) {
				this.loading = true;
				loadMore(++this.page);
			}
		} else {
			if (this.getItemViewType(position) == EndlessListAdapter.TYPE_EMPTY) {
				NoItemsViewHolder noItemHolder = (NoItemsViewHolder) holder;

				// With no header text the header view is hidden, so a recycled holder never keeps
				// stale header text.
				boolean hasHeader = !Util.isNull(mNoItemsHeaderText);
				if (!hasHeader) {
					noItemHolder.mNoItemsHeader.setVisibility(View.GONE);
				} else {
					noItemHolder.mNoItemsHeader.setVisibility(View.VISIBLE);
					noItemHolder.mNoItemsHeader.setText(mNoItemsHeaderText);
				}

				noItemHolder.mNoItemsText.setText(mNoItemsText);
			} else {
				// The cast holds because every TYPE_ITEM holder comes from getEndlessViewHolder.
				bindEndlessViewHolder((T) holder, position);
			}
		}

	}

	protected abstract void bindEndlessViewHolder(T holder, int position);

	/**
	 * Once paging has stopped with no items every position is the empty row; otherwise positions
	 * below the dataset size are items and the one just past them is the loading row.
	 */
	@Override
	public int getItemViewType(int position) {

		// No items?
		if (hasMore == false && mDataset.size() == 0) {
			return EndlessListAdapter.TYPE_EMPTY;
		} else {
			// If it's a dataset view holder, then display it - otherwise a loading view...
			return (position < mDataset.size()) ? EndlessListAdapter.TYPE_ITEM : EndlessListAdapter.TYPE_LOADING;
		}
	}

	@Override
	public int getItemCount() {
		// With 5 items the count is 6 while hasMore and 5 after; with no items it is 1 either way,
		// being the loading row or the empty row.
		return ((hasMore || mDataset.size() != 0) ? ((hasMore) ? 1 : 0) + mDataset.size() : 1);
	}

	public E getItemAt(int pos) {
		return mDataset.get(pos);
	}

}
