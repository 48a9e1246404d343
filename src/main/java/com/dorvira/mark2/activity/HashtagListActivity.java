/*
 * Shows the recordings tagged with a hashtag taken from the launching intent, in a RecyclerView
 * paged by a RecordingAdapter. onCreate binds the views, titles the screen "#tag" and calls
 * refreshList, which builds a fresh adapter. The adapter calls loadMore(page), which fetches that
 * page through RecordingManager and ObservableHelper and feeds the result or error back into the
 * adapter. A swipe-to-refresh repeats refreshList and replaces the adapter field, so each page
 * result is checked against the current adapter before use.
 */
package com.dorvira.mark2.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Menu;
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

public class HashtagListActivity extends BaseActivity {

    @BindView(R.id.listView)
    RecyclerView listView;

    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout refreshLayout;

    private RecordingAdapter adapter;

    private String hashTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_list);
        setupToolbar();
        // Binding must follow setContentView so the listed views exist when they are looked up.
        ButterKnife.bind(this);
        // If the extra is absent, hashTag is null and the title becomes "#null" through string
        // concatenation.
        hashTag = getIntent().getStringExtra(Constants.ITEM_DATA);
        setTitle("#" + hashTag);


        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point(0, 0);
        display.getSize(size);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Toast.makeText(HashtagListActivity.this, getString(R.string.refreshing), Toast.LENGTH_SHORT).show();
                        refreshList();
                    }
                }
        );
        // The first load only installs the adapter; the adapter itself then asks for pages through
        // loadMore.
        refreshList();
    }

    private void refreshList() {
        User user = null;
        // A failed login lookup is only logged, and the adapter is built with a null user.
        try {
            user = UserManager.loggedInUser();
        } catch (BadLoginException e) {
            e.printStackTrace();
        }
        adapter = new RecordingAdapter(this, getString(R.string.no_recordings), user) {
            @Override
            public void loadMore(int page) {
                // Clears the swipe spinner as soon as the adapter asks for a page, before that
                // page arrives.
                refreshLayout.setRefreshing(false);
                loadListPage(page);
            }
        };
        listView.setAdapter(adapter);
    }

    private void loadListPage(final int page) {
        final RecordingAdapter target = adapter;
        // toList gathers everything the fetch emits into one list, so onNext runs once per page,
        // after the source completes.
        ObservableHelper.call(RecordingManager.fetchRecordingsByTag(hashTag, null, page), this).toList().subscribe(new Observer<List<? extends Recording>>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                // The adapter is captured when the page is requested, so a page still in flight
                // when a refresh swaps adapters lands in the old one.
                if (target == adapter) {
                    target.setError();
                }
            }

            @Override
            public void onNext(List<? extends Recording> feeds) {
                // Same stale-adapter check as in onError: items from a request made before a
                // refresh are dropped.
                if (target == adapter) {
                    target.addItems(feeds);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
}
