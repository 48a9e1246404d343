/*
 * Lists recordings from the feed in pages, with pull-to-refresh and a banner for newer recordings.
 * Each refresh needs a logged-in user to build a RecordingAdapter, whose loadMore callback fetches
 * pages through FeedManager. Responses are applied only if the adapter they were requested for is
 * still current. Polling registration is dropped on pause and at each refresh. It is restored when
 * page 1 arrives while the fragment is resumed, or on resume if no refresh is spinning. Each poll
 * compares the server's first recording with the list's first one.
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
import com.dorvira.mark2.adapter.RecordingAdapter;
import com.dorvira.mark2.util.ContentPollingManager;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.model.data.feed.FeedManager;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;

import java.util.List;

import rx.Observer;

public class FeedRecordingsFragment extends BaseFragment implements ContentPollingManager.ContentPollingListener {
    /**
     * Replaced on each successful refresh. Page responses compare against this field to tell
     * whether they are stale.
     */
    private RecordingAdapter adapter;
    @BindView(R.id.listView)
    RecyclerView listView;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.newItemsIndicator)
    TextView newItemsIndicator;

    public FeedRecordingsFragment() {
    }

    public static FeedRecordingsFragment newInstance() {
        return new FeedRecordingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_list, container, false);
        // Fills the three bound fields; nothing above this line may touch them.
        ButterKnife.bind(this, view);

        // The banner stays hidden until checkForUpdates finds a different first recording.
        newItemsIndicator.setVisibility(View.GONE);
        newItemsIndicator.setText(R.string.new_recordings_available);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point(0,0);
        display.getSize(size);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(getActivity(), getString(R.string.refreshing), Toast.LENGTH_SHORT).show();
                refreshList();
            }
        });

        // Shows the spinner and installs an empty adapter; pages are fetched when the adapter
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
        // A refresh that is still spinning leaves re-registration to the page-1 result.
        if (!refreshLayout.isRefreshing()) {
            ContentPollingManager.addListener(this);
        }
    }

    /**
     * Clears the banner and stops polling before the new adapter is built, so a stale banner
     * cannot outlive the reset.
     */
    private void refreshList() {
        refreshLayout.setRefreshing(true);
        newItemsIndicator.setVisibility(View.GONE);
        ContentPollingManager.removeListener(this);
        // On BadLoginException the previous adapter stays attached, the spinner stops and polling
        // stays off until onResume registers again.
        try {
            User loggedInUser = UserManager.loggedInUser();
            // The logged-in user is looked up on every refresh and passed to the adapter along
            // with the empty-list message.
            adapter = new RecordingAdapter(this.getBaseActivity(), getString(R.string.no_recordings), loggedInUser) {
                @Override
                public void loadMore(int page) {
                    // The spinner is stopped as soon as a page is requested, whether or not it
                    // arrives.
                    refreshLayout.setRefreshing(false);
                    loadListPage(page);
                }
            };
            listView.setAdapter(adapter);
        } catch (BadLoginException e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
        }
    }

    private void loadListPage(final int page) {
        // For example, if a refresh swaps adapters before page 3 returns, target no longer equals
        // adapter and that page is dropped.
        final RecordingAdapter target = adapter;
        // toList folds the emitted recordings into one list, so onNext sees a whole page at once.
        ObservableHelper.call(FeedManager.fetchRecordings(page),this)
                .toList()
                .subscribe(new Observer<List<? extends Recording>>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        if (target == adapter) {
                            // Only the adapter that is still current shows the error.
                            target.setError();
                        }
                    }

                    @Override
                    public void onNext(List<? extends Recording> feeds) {
                        // Polling comes back only after page 1 has landed, so checkForUpdates
                        // compares against a current first item. A page that lands after onPause
                        // leaves it to onResume.
                        if (page == 1 && isResumed()) {
                            ContentPollingManager.addListener(FeedRecordingsFragment.this);
                        }
                        if (target == adapter) {
                            target.addItems(feeds);
                        }
                    }
                });
    }

    /**
     * Delegates to the current adapter, which exists only after a refreshList that found a
     * logged-in user.
     */
    public void invalidate() {
        adapter.invalidate();
    }

    @OnClick(R.id.newItemsIndicator)
    protected void newItemsIndicatorClicked() {
        refreshList();
    }

    private void showNewItemsText() {
        newItemsIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Invoked by ContentPollingManager; the request is started on the UI thread. The check is
     * skipped when the fragment has no activity.
     */
    @Override
    public void checkForUpdates() {
        DorviRaLog.i(DorviRaEngine.LOG_IO, "Checking for updates...");
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-fetches page 1 and ignores errors; only its first recording matters.
                    ObservableHelper.call(FeedManager.fetchRecordings(1), FeedRecordingsFragment.this)
                            .toList()
                            .subscribe(new Observer<List<? extends Recording>>() {

                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                }

                                @Override
                                public void onNext(List<? extends Recording> items) {
                                    // The banner shows when the server has recordings and either
                                    // the list is empty or the first ids differ. For example,
                                    // local head id 12 and server head id 15 means new recordings.
                                    // An empty response counts as up to date.
                                    if (items.size() > 0 && (adapter.getItemCount() == 0 ||
                                            adapter.getItemAt(0).id() != items.get(0).id())) {
                                        showNewItemsText();
                                        DorviRaLog.i(DorviRaEngine.LOG_IO, "New recordings available");
                                    } else {
                                        DorviRaLog.i(DorviRaEngine.LOG_IO, "Feed is up to date");
                                    }
                                }
                            });
                }
            });
        }
    }
}
