/*
 * Shows one tab of recordings for a tag name, loaded page by page into a RecyclerView with
 * pull-to-refresh. newInstance stores the tag, the sort key and an initial-refresh flag in the
 * arguments, and onCreateView reads them back after binding the views. Each refresh or sortBy call
 * installs a new RecordingAdapter whose loadMore callback fetches a page through loadListPage. A
 * fetched page is applied only if its adapter is still the current one.
 */
package com.dorvira.mark2.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.RecordingAdapter;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingManager;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;

import java.util.List;

import rx.Observer;

public class DiscoverTabFragment extends BaseFragment {

    @BindView(R.id.listView) RecyclerView listView;
    @BindView(R.id.swipeRefreshLayout) SwipeRefreshLayout refreshLayout;
    private RecordingAdapter adapter;
    private String mTabName;
    private String mSortBy;

    /**
     * When refresh is true the list loads as soon as the view is created; otherwise nothing loads
     * until a swipe or a sortBy call.
     */
    public static DiscoverTabFragment newInstance(String tabName, String sortBy, boolean refresh) {

        DiscoverTabFragment fragment = new DiscoverTabFragment();
        Bundle args = new Bundle();
        args.putString(Constants.ITEM_NAME, tabName);
        args.putString(Constants.ITEM_DATA, sortBy);
        args.putBoolean(Constants.REFRESH, refresh);
        fragment.setArguments(args);

        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_tab, container, false);
        // Binding must come before refreshList below, which uses listView and refreshLayout.
        ButterKnife.bind(this, view);

        mTabName = getArguments().getString(Constants.ITEM_NAME);
        mSortBy = getArguments().getString(Constants.ITEM_DATA);
        boolean refresh = getArguments().getBoolean(Constants.REFRESH);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getSize(size);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(llm);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                Toast.makeText(getActivity(), getString(R.string.refreshing), Toast.LENGTH_SHORT)
                    .show();
                refreshList();
            }
        });

        if (refresh) {
            refreshList();
        }

        return view;
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Builds a fresh adapter instead of clearing the old one, so loaded pages are dropped and
     * paging starts again from the adapter's first loadMore. If no user is logged in, the old
     * adapter stays and the spinner is turned off.
     */
    public void refreshList() {
        refreshLayout.setRefreshing(true);

        try {
            User loggedInUser = UserManager.loggedInUser();
            // The anonymous subclass hooks paging: the adapter calls loadMore with a page number,
            // and mSortBy is read at that moment, not when the adapter was built.
            adapter =
                new RecordingAdapter(getBaseActivity(), getString(R.string.no_recordings), loggedInUser) {
                    @Override public void loadMore(int page) {
                        refreshLayout.setRefreshing(false);
                        loadListPage(page, mSortBy);
                    }
                };

            listView.setAdapter(adapter);
        } catch (BadLoginException e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
        }
    }

    private void loadListPage(int page, String sortType) {
        // Keeps the adapter that asked for this page. If refreshList replaces the adapter before
        // the fetch returns, the identity checks below drop the stale result, so page 3 of the old
        // sort never lands in the new list.
        final RecordingAdapter target = adapter;
        ObservableHelper.call(RecordingManager.fetchRecordingsByTag(mTabName, sortType, page),
            this).toList().subscribe(new Observer<List<? extends Recording>>() {

            @Override public void onCompleted() {
            }

            @Override public void onError(Throwable e) {
                if (target == adapter) {
                    target.setError();
                }
            }

            @Override public void onNext(List<? extends Recording> feeds) {
                if (target == adapter) {
                    target.addItems(feeds);
                }
            }
        });
    }

    /**
     * Changing the sort rebuilds the adapter, so paging restarts under the new order.
     */
    public void sortBy(String sortType) {

        this.mSortBy = sortType;
        refreshList();
    }


}
