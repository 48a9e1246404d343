/*
 * Shows one user's profile, which arrives as a serialized UserBean in the launching intent. The
 * header shows texts, counts and an image, and four radio tabs switch the RecyclerView between
 * followers, following, recordings and favourites. Each tab uses an endless adapter whose loadMore
 * fetches one page and appends it. A sticky header pinned to the list shrinks through
 * UserDetailsAnimator as the list scrolls. onPostResume decides whether the profile belongs to the
 * logged-in user, and updateOptions uses that flag to show the follow, unfollow, report or edit
 * actions. A successful edit writes the refreshed bean back into the intent and recreates the
 * activity.
 */
package com.dorvira.mark2.activity;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.EndlessListAdapter;
import com.dorvira.mark2.adapter.RecordingAdapter;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.mark2.viewholder.UserViewHolder;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserBean;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import it.valnetia.stikkyheader.core.StikkyHeader;
import it.valnetia.stikkyheader.core.StikkyHeaderBuilder;
import it.valnetia.stikkyheader.core.animator.AnimatorBuilder;
import it.valnetia.stikkyheader.core.animator.HeaderStikkyAnimator;

import java.util.List;

import rx.Observer;
import rx.functions.Action1;

public class UserDetailsActivity extends BaseActivity {
    /**
     * Request code for the edit screen; onActivityResult only reacts to results carrying it.
     */
    private static final int EDIT_USER = 0;

    @BindView(R.id.contentHolder) RelativeLayout contentHolder;
    @BindView(R.id.name) TextView mName;
    @BindView(R.id.desc) TextView mDesc;
    @BindView(R.id.location) TextView mLocation;
    @BindView(R.id.image) ImageView mImageView;
    @BindView(R.id.listView) RecyclerView listView;
    @BindView(R.id.followers_tab) RadioButton followersTab;
    @BindView(R.id.following_tab) RadioButton followingTab;
    @BindView(R.id.recordings_tab) RadioButton recordingsTab;
    @BindView(R.id.favourites_tab) RadioButton favouritesTab;
    @BindView(R.id.play_count) TextView playCountText;
    @BindView(R.id.favourite_count) TextView favCountText;

    private User mUserData;
    /**
     * Set in onPostResume by comparing ids; it stays false, or at its last value, when the login
     * lookup throws.
     */
    private boolean isMyProfile = false;
    /**
     * Built in onCreate; every show method calls reset on it, so no tab may be shown before it
     * exists.
     */
    private StikkyHeader sh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        // Binding must precede every field access below, since the annotated views are null until
        // then.
        ButterKnife.bind(this);
        setupToolbar();

        // The extra is cast to UserBean directly, so the caller must put one under
        // Constants.ITEM_DATA; onActivityResult relies on the same key to rebuild this screen.
        mUserData = new User((UserBean)getIntent().getSerializableExtra(Constants.ITEM_DATA));
        listView.setLayoutManager(new LinearLayoutManager(this));
        sh = StikkyHeaderBuilder.stickTo(listView)
                .setHeader(R.id.header, contentHolder)
                .animator(new UserDetailsAnimator())
                .minHeightHeaderDim(R.dimen.min_height_user_details_header)
                .build();

        mName.setText(mUserData.name());
        if (!Util.isNull(mUserData.aboutMe())) {
            mDesc.setText(mUserData.aboutMe());
        }
        else {
            mDesc.setText(getString(R.string.user_info_default));
        }

        mLocation.setText(mUserData.email());
        // An empty email leaves nothing to show, so the row is removed from the layout rather than
        // left blank.
        if (mLocation.getText().length() == 0) {
            mLocation.setVisibility(View.GONE);
        }
        playCountText.setText(getString(R.string.x_plays, mUserData.viewsCount()));
        favCountText.setText(getString(R.string.x_likes, mUserData.favouriteCount()));

        // The tabs are updated before the initial choice below, which reads their enabled state.
        updateTab(recordingsTab, mUserData.recordingsCount(), R.string.x_recordings);
        updateTab(favouritesTab, mUserData.favouriteCount(), R.string.x_favourites);
        updateTab(followersTab, mUserData.followersCount(), R.string.x_followers);
        updateTab(followingTab, mUserData.followingCount(), R.string.x_following);

        // The first tab with items wins, in the order recordings, favourites, following,
        // followers; for example, 0 recordings and 3 favourites opens favourites. When every count
        // is 0, no adapter is set and the list stays empty.
        if (recordingsTab.isEnabled()) {
            showRecordings();
        }
        else if (favouritesTab.isEnabled()) {
            showFavourites();
        }
        else if (followingTab.isEnabled()) {
            showFollowing();
        }
        else if (followersTab.isEnabled()) {
            showFollowers();
        }

        ImageLoader.loadImage(this, mImageView, mUserData.imageUrl(), true);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // If loggedInUser throws BadLoginException, the title and analytics are skipped and
        // isMyProfile keeps its previous value.
        try {
            UserBean loggedInUser = UserManager.loggedInUser().bean();
            isMyProfile = mUserData.id() == loggedInUser.id();
            setTitle(isMyProfile ? getString(R.string.my_profile_title) : mUserData.name());
            Analytics.sendScreenViewEvent(isMyProfile ? "My Detail" : "User Detail");
        } catch (BadLoginException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept from onCreateOptionsMenu so updateOptions can toggle items later; updateOptions
     * dereferences it, so it must not run before the menu exists.
     */
    private Menu actionMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_details, menu);
        actionMenu = menu;
        updateOptions();
        return true;
    }

    public void updateOptions() {
        // Follow and unfollow are hidden first so both stay hidden if the login lookup below
        // throws.
        actionMenu.findItem(R.id.action_follow).setVisible(false);
        actionMenu.findItem(R.id.action_unfollow).setVisible(false);
        actionMenu.findItem(R.id.action_report).setVisible(!isMyProfile);

        try {
            // On another user's profile exactly one of follow or unfollow is shown, chosen by
            // whether the logged-in user follows this id. On the user's own profile both stay
            // hidden and only edit is visible.
            boolean imFollowing = UserManager.loggedInUser().follows(mUserData.id());
            actionMenu.findItem(R.id.action_follow).setVisible(!isMyProfile && !imFollowing);
            actionMenu.findItem(R.id.action_unfollow).setVisible(!isMyProfile && imFollowing);
        } catch (BadLoginException e) {
            e.printStackTrace();
        }
        actionMenu.findItem(R.id.action_edit).setVisible(isMyProfile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; unknown ids go to the base class, whose answer is
        // returned.
        boolean handled = true;

        int id = item.getItemId();

        switch (id) {
            case R.id.action_report:
                MyApplication.reportUser(mUserData.id(), mUserData.name());
                break;
            case R.id.action_follow:
                try {
                    // On success the menu is rebuilt through updateOptions, which rereads follows
                    // for this id; failures, from either the call or the login lookup, are only
                    // printed.
                    ObservableHelper.call(UserManager.loggedInUser().followUser(mUserData), this)
                            .subscribe(new Action1<User>() {
                                @Override
                                public void call(User user) {
                                    Util.showInfo(getString(R.string.now_following_x, mUserData.name()));
                                    updateOptions();
                                    Analytics.sendScreenActionEvent("Follow", "User ID", mUserData.id());
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable e) {
                                    e.printStackTrace();
                                }
                            });
                } catch (BadLoginException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_unfollow:
                try {
                    // Mirrors the follow branch: success shows a message and rereads the menu
                    // state, and errors are only printed.
                    ObservableHelper.call(UserManager.loggedInUser().unfollowUser(mUserData), this)
                            .subscribe(new Action1<User>() {
                                @Override
                                public void call(User user) {
                                    Util.showInfo(getString(R.string.no_longer_following_x, mUserData.name()));
                                    updateOptions();
                                    Analytics.sendScreenActionEvent("Unfollow", "User ID", mUserData.id());
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable e) {
                                    e.printStackTrace();
                                }
                            });
                } catch (BadLoginException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_edit:
                Intent intent = new Intent(this, EditDetailsActivity.class);
                // Launched for a result so onActivityResult can reload the profile after the edit.
                startActivityForResult(intent, EDIT_USER);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code, or a cancelled edit, leaves the screen as it is.
        if (requestCode == EDIT_USER && resultCode == RESULT_OK) {
            try {
                // The edited profile is read from the logged-in user; if that throws, mUserData
                // keeps the old data, which is then written back unchanged.
                mUserData = new User(UserManager.loggedInUser().bean());
            } catch (BadLoginException e) {
                e.printStackTrace();
            }
            // Replacing the extra matters because recreate runs onCreate again, and onCreate
            // rebuilds mUserData from this intent.
            getIntent().putExtra(Constants.ITEM_DATA, mUserData.bean());
            recreate();
        }
    }

    public void updateTab(RadioButton button, int numItems, int descId) {
        // The count is formatted into the label, and a count of 0 disables the button and dims it
        // to half opacity. For example, 0 followers gives a grey, unclickable tab, while 5 gives a
        // fully opaque, enabled one.
        button.setText(getString(descId, numItems));
        button.setEnabled(numItems > 0);
        button.setAlpha(numItems > 0 ? 1 : 0.5f);
    }

    /**
     * Shared base for the two user lists; subclasses supply loadMore, and this class builds the
     * rows and fills them with the viewing user as context.
     */
    public abstract class UserAdapter extends EndlessListAdapter<UserViewHolder, User> {
        private User currentUser;

        public UserAdapter(String noItemsString) {
            super(noItemsString);
            try {
                // If the lookup throws, currentUser stays null and is passed to each row as is.
                currentUser = UserManager.loggedInUser();
            } catch (BadLoginException e) {
                e.printStackTrace();
            }
        }

        @Override
        public UserViewHolder getEndlessViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(parent);
        }

        @Override
        public void bindEndlessViewHolder(UserViewHolder holder, int position) {
            User itemData = getItemAt(position);
            // Rows alternate colours by position parity: position 0 uses list_even and position 1
            // uses list_odd.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(UserDetailsActivity.this,
                    position % 2 == 0 ? R.color.list_even : R.color.list_odd));
            holder.populate(UserDetailsActivity.this, currentUser, itemData);
        }
    }

    @OnClick(R.id.followers_tab)
    public void showFollowers() {
        UserAdapter adapter = new UserAdapter(getString(R.string.no_followers)) {
            // Captures the adapter in a field because inside the Observer below, this refers to
            // the Observer, not the adapter.
            UserAdapter thisAdapter = this;

            @Override
            public void loadMore(int page) {
                // toList gathers everything the page emits into one list, so addItems runs once
                // per page after the stream completes. On error a message is shown and the adapter
                // is flagged with setError.
                ObservableHelper.call(mUserData.fetchFollowers(page, true), UserDetailsActivity.this)
                        .toList()
                        .subscribe(new Observer<List<? extends User>>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        Util.showInfo(getString(R.string.error_followers));
                        thisAdapter.setError();
                    }

                    @Override
                    public void onNext(List<? extends User> users) {
                        thisAdapter.addItems((List<User>)users);
                    }
                });
            }
        };

        listView.setAdapter(adapter);
        // The header follows listView's scroll, so it is reset whenever the list content is
        // swapped.
        sh.reset();
        // setChecked keeps the radio state right when this is called from onCreate rather than
        // from a tap.
        followersTab.setChecked(true);
        Analytics.sendScreenViewEvent("Followers");
    }

    @OnClick(R.id.following_tab)
    public void showFollowing() {
        UserAdapter adapter = new UserAdapter(getString(R.string.no_following)) {
            UserAdapter thisAdapter = this;

            @Override
            public void loadMore(int page) {
                // Same page-to-list flow as showFollowers, with fetchFollowing and its own error
                // text.
                ObservableHelper.call(mUserData.fetchFollowing(page, true), UserDetailsActivity.this)
                        .toList()
                        .subscribe(new Observer<List<? extends User>>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        Util.showInfo(getString(R.string.error_following));
                        thisAdapter.setError();
                    }

                    @Override
                    public void onNext(List<? extends User> users) {
                        thisAdapter.addItems((List<User>)users);
                    }
                });
            }
        };

        listView.setAdapter(adapter);
        sh.reset();
        followingTab.setChecked(true);
        Analytics.sendScreenViewEvent("Following");
    }

    @OnClick(R.id.recordings_tab)
    public void showRecordings() {
        // Stays null if the login lookup throws; the adapter then receives null.
        User loggedInUser = null;
        try {
            loggedInUser = UserManager.loggedInUser();
        } catch (BadLoginException e) {
            e.printStackTrace();
        }

        RecordingAdapter adapter = new RecordingAdapter(this, getString(R.string.no_recordings),
                loggedInUser) {
            RecordingAdapter thisAdapter = this;

            @Override
            public void loadMore(int page) {
                // Each page is collected into one list and appended; a failure shows the
                // recordings error and marks the adapter with setError.
                ObservableHelper.call(mUserData.fetchRecordings(page, "", true),
                        UserDetailsActivity.this)
                        .toList()
                        .subscribe(new Observer<List<? extends Recording>>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        Util.showInfo(getString(R.string.error_recordings));
                        thisAdapter.setError();
                    }

                    @Override
                    public void onNext(List<? extends Recording> recordings) {
                        thisAdapter.addItems((List<Recording>)recordings);
                    }
                });
            }
        };

        listView.setAdapter(adapter);
        sh.reset();
        recordingsTab.setChecked(true);
        Analytics.sendScreenViewEvent("Recordings");
    }

    @OnClick(R.id.favourites_tab)
    public void showFavourites() {
        User loggedInUser = null;
        try {
            loggedInUser = UserManager.loggedInUser();
        } catch (BadLoginException e) {
            e.printStackTrace();
        }

        RecordingAdapter adapter = new RecordingAdapter(this, getString(R.string.no_favourites),
                loggedInUser) {
            RecordingAdapter thisAdapter = this;

            @Override
            public void loadMore(int page) {
                // Favourites are fetched with only the page number and shown in the same
                // RecordingAdapter type as recordings.
                ObservableHelper.call(mUserData.fetchFavourites(page), UserDetailsActivity.this)
                        .toList()
                        .subscribe(new Observer<List<? extends Recording>>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        Util.showInfo(getString(R.string.error_favourites));
                        thisAdapter.setError();
                    }

                    @Override
                    public void onNext(List<? extends Recording> recordings) {
                        thisAdapter.addItems((List<Recording>)recordings);
                    }
                });
            }
        };

        listView.setAdapter(adapter);
        sh.reset();
        favouritesTab.setChecked(true);
        Analytics.sendScreenViewEvent("Favourites");
    }

    public class UserDetailsAnimator extends HeaderStikkyAnimator {
        @Override
        public AnimatorBuilder getAnimatorBuilder() {
            View image = getHeader().findViewById(R.id.image);
            View name = getHeader().findViewById(R.id.name);
            View countLayout = getHeader().findViewById(R.id.count_layout);

            Rect imageSize = new Rect(0, 0, Util.dpToPx(50), Util.dpToPx(50));
            Point imagePosition = new Point(Util.dpToPx(10), Util.dpToPx(10));
            // name.getX() is read when the builder is requested, so the name keeps whatever
            // horizontal position it had at that moment.
            Point namePosition = new Point((int)name.getX(), Util.dpToPx(10));

            AnimatorBuilder animatorBuilder = AnimatorBuilder.create()
                    .applyScale(image, imageSize)
                    .applyTranslation(name, namePosition)
                    .applyFade(getHeader().findViewById(R.id.location), 0)
                    .applyFade(getHeader().findViewById(R.id.desc), 0)
                    .applyFade(image, 0)
                    .applyFade(countLayout, 0);

            return animatorBuilder;
        }
    }
}
