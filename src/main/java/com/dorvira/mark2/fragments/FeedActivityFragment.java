/*
 * Shows the paged activity feed in a RecyclerView, with pull-to-refresh and a banner that offers
 * to reload when newer activity appears. Each refresh installs a new, empty adapter whose loadMore
 * callback fetches pages through FeedManager. Each request keeps the adapter it started with, so
 * results meant for a replaced adapter are dropped. Polling through ContentPollingManager is
 * removed on pause and at each refresh. It comes back when page 1 arrives while the fragment is
 * resumed, or on resume if no refresh is spinning. checkForUpdates then compares the server's
 * first item with the list's first item.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.FeedActivityAdapter;
import com.dorvira.mark2.util.ContentPollingManager;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.model.data.feed.FeedActivity;
import com.dorvira.model.data.feed.FeedManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;

public class FeedActivityFragment extends BaseFragment implements ContentPollingManager.ContentPollingListener {
    /**
     * Replaced on every refresh. Requests in flight compare their captured adapter with this field
     * to decide whether their results still apply.
     */
    private FeedActivityAdapter adapter;
    @BindView(R.id.listView)
    RecyclerView listView;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.newItemsIndicator)
    TextView newItemsIndicator;

    public FeedActivityFragment() {
    }

    public static FeedActivityFragment newInstance() {
        return new FeedActivityFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_list, container, false);
        // Must run before any bound field below is used, because it fills listView, refreshLayout
        // and newItemsIndicator.
        ButterKnife.bind(this, view);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point(0,0);
        display.getSize(size);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);

        // The banner starts hidden and is shown only by checkForUpdates.
        newItemsIndicator.setVisibility(View.GONE);
        newItemsIndicator.setText(R.string.new_activity_available);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(getActivity(), getString(R.string.refreshing), Toast.LENGTH_SHORT).show();
                refreshList();
            }
        });

        // The first load starts with the spinner on; the fetch itself begins only when the adapter
        // calls loadMore.
        refreshList();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        ContentPollingManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a refresh is still spinning, registration is left to the page-1 result in
        // loadListPage.
        if (!refreshLayout.isRefreshing()) {
            ContentPollingManager.addListener(this);
        }
    }

    /**
     * Shows the spinner, hides the banner and stops polling, then swaps in a fresh empty adapter.
     * Requests still running for the old adapter become stale and are ignored when they finish.
     */
    private void refreshList() {
        refreshLayout.setRefreshing(true);
        newItemsIndicator.setVisibility(View.GONE);
        ContentPollingManager.removeListener(this);

        adapter = new FeedActivityAdapter(this, new ArrayList<FeedActivity>()) {
            @Override
            public void loadMore(int page) {
                // The spinner goes off as soon as any page is requested rather than when it
                // arrives, so later pages never show it.
                refreshLayout.setRefreshing(false);
                loadListPage(page);
            }
        };
        listView.setAdapter(adapter);
    }

    private void loadListPage(final int page) {
        // Snapshot taken at request time. For example, if a refresh replaces the adapter before
        // page 2 returns, target != adapter and those items are discarded.
        final FeedActivityAdapter target = adapter;
        // toList collects everything the fetch emits into one list, so onNext runs at most once
        // per page.
        ObservableHelper.call(FeedManager.fetchActivity(page),this)
                .toList()
                .subscribe(new Observer<List<? extends FeedActivity>>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        // Only the adapter that is still current is put into its error state.
                        if (target == adapter) {
                            target.setError();
                        }
                    }

                    @Override
                    public void onNext(List<? extends FeedActivity> feeds) {
                        // Polling comes back only after page 1 has landed, so checkForUpdates
                        // compares against a current first item. A page that lands after onPause
                        // leaves it to onResume.
                        if (page == 1 && isResumed()) {
                            ContentPollingManager.addListener(FeedActivityFragment.this);
                        }
                        if (target == adapter) {
                            target.addItems(feeds);
                        }
                    }
        });
    }

    @OnClick(R.id.newItemsIndicator)
    protected void newItemsIndicatorClicked() {
        refreshList();
    }

    private void showNewItemsText() {
        newItemsIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Called by ContentPollingManager. The request is started on the UI thread through
     * runOnUiThread. A detached fragment has no activity, so the check is skipped.
     */
    @Override
    public void checkForUpdates() {
        DorviRaLog.i(DorviRaEngine.LOG_IO, "Checking for updates...");
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fetches page 1 again and looks only at its first item.
                    ObservableHelper.call(FeedManager.fetchActivity(1), FeedActivityFragment.this)
                            .toList()
                            .subscribe(new Observer<List<? extends FeedActivity>>() {
                                @Override
                                public void onCompleted() {
                                }

                                // A failed check is ignored and the banner is left as it is.
                                @Override
                                public void onError(Throwable e) {
                                }

                                @Override
                                public void onNext(List<? extends FeedActivity> items) {
                                    // New activity is flagged when the server returns items and
                                    // either the list is empty or the first ids differ. For
                                    // example, list head id 40 and server head id 41 shows the
                                    // banner. An empty server page counts as up to date.
                                    if (items.size() > 0 && (adapter.getItemCount() == 0 ||
                                            adapter.getItemAt(0).id() != items.get(0).id())) {
                                        showNewItemsText();
                                        DorviRaLog.i(DorviRaEngine.LOG_IO, "New activity available");
                                    } else {
                                        DorviRaLog.i(DorviRaEngine.LOG_IO, "Activity list is up to date");
                                    }
                                }
                            });
                }
            });
        }
    }
}
