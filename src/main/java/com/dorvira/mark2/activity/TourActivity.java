/*
 * Lets a signed-out user browse showcased recordings page by page. onCreate binds the views, hides
 * the toolbar, installs a RecordingAdapter whose loadMore callback calls loadListPage, and shows
 * the welcome dialog if the setting calls for it. Each page is fetched through ObservableHelper
 * and gathered into one list. When a page completes, the splash overlay fades out and the toolbar
 * fades in. On error the adapter shows its error state and signup opens. The login menu item and
 * the record button both lead to the signup dialog.
 */
package com.dorvira.mark2.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.RecordingAdapter;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.SettingsManager;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingManager;
import com.dorvira.model.io.Analytics;

import java.util.List;

import rx.Observer;

public class TourActivity extends BaseActivity {
    RecordingAdapter adapter;
    @BindView(R.id.listView)
    RecyclerView listView;
    @BindView(R.id.splash_overlay)
    View splashOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireLogin = false;
        setContentView(R.layout.activity_tour);
        // Must follow setContentView, because binding looks up listView, splash_overlay and the
        // record button in the inflated layout.
        ButterKnife.bind(this);
        setupToolbar();

        setTitle(R.string.app_name);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getSize(size);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        refreshList();


        // After the dialog is shown, the setting is marked as shown.
        if (SettingsManager.getShowWelcomeScreen()) {
            MyApplication.showWelcomeDialog();
            SettingsManager.setWelcomeScreenShown(true);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        Analytics.sendScreenViewEvent("Onboarding");
    }

    private void refreshList() {
        // Replaces any earlier adapter. Nothing is fetched here; rows arrive only when the adapter
        // calls loadMore with a page number. Each fetch asks for the engine's itemsPerPage.
        adapter = new RecordingAdapter(this, getString(R.string.no_items), null, DorviRaEngine.engine().itemsPerPage()) {
            @Override
            public void loadMore(int page) {
                loadListPage(page);
            }
        };
        listView.setAdapter(adapter);
    }

    private void loadListPage(int page) {
        // toList collects everything the fetch emits into one List. onNext therefore runs once
        // with the whole page, and then onCompleted runs. On error, onNext is skipped.
        ObservableHelper.call(RecordingManager.fetchShowcasedRecordings(page, DorviRaEngine.engine().itemsPerPage()), this).toList().subscribe(new Observer<List<? extends Recording>>() {

            @Override
            public void onCompleted() {
                // Runs after every completed page, not just the first, so the fades are repeated
                // on later pages.
                Util.fadeOut(splashOverlay);
                Util.fadeIn(toolbar);
            }

            @Override
            public void onError(Throwable e) {
                adapter.setError();
                MyApplication.showSignup();
            }

            @Override
            public void onNext(List<? extends Recording> recordings) {
                // Unchecked cast from the wildcard list to the List<Recording> that addItems
                // takes.
                adapter.addItems((List<Recording>) recordings);
            }
        });
    }

    /**
     * Assigned by setupToolbar during onCreate and null before that. The fade-in in loadListPage
     * relies on it.
     */
    Toolbar toolbar = null;

    @Override
    protected Toolbar setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Starts invisible and appears only when a page load completes.
        toolbar.setVisibility(View.INVISIBLE);
        return toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tour, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // true marks the item as handled here. Items this switch doesn't handle go to the base
        // class.
        boolean result = true;

        switch (id) {
            case R.id.action_login:
                MyApplication.showSignupDialog(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @OnClick(R.id.floatingRecordButton)
    public void onFABClick(View v) {
        MyApplication.showSignupDialog(getString(R.string.need_to_sign_in_rec));
    }
}
