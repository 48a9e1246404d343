/*
 * Base activity for screens that carry a navigation drawer and a floating record button. onCreate
 * does only the base work; a subclass calls initViews(layout), which sets the content, binds
 * views, attaches an ActionBarDrawerToggle and builds the drawer header and item handling. Drawer
 * items go to overridable show hooks, to MyApplication navigation, or to a logout that takes one
 * of three paths, each ending in a LogoutEvent. The header's user details reload on every
 * onPostResume. Back opens the closed drawer, or closes the open one and asks to confirm exit, and
 * mTitle keeps the last setTitle for restoreActionBar.
 */
package com.dorvira.mark2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torvivo.FiltersActivity;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.Events;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.debug.ProcessVideoActivity;
import com.dorvira.mark2.debug.StopStartActivity;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import rx.Observer;

public class NavigationDrawerActivity extends BaseActivity {

    private CharSequence mTitle;

    @BindView(R.id.navigation_view)
    NavigationView navigationView;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;

    private ActionBarDrawerToggle mDrawerToggle;

    private View navigationHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Must run before the first onPostResume, because updateUserInfo dereferences
     * navigationHeaderView, which is set only in setupNavDrawer.
     */
    protected void initViews(int contentView) {

        setContentView(contentView);
        // Binding follows setContentView so drawer and navigationView are set before they are used
        // below.
        ButterKnife.bind(this);
        final Toolbar toolbar = setupToolbar();
        drawer.setFocusableInTouchMode(false);

        // The toggle ties the toolbar's drawer icon to the drawer state; the two strings describe
        // the open and close actions for accessibility.
        mDrawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
                    /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

                    /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The drawer reports slides and open/close changes to the toggle so the icon follows them.
        drawer.setDrawerListener(mDrawerToggle);
        // syncState matches the indicator to whether the drawer is currently open or closed.
        mDrawerToggle.syncState();

        setupNavDrawer();
    }

    private void setupNavDrawer() {
        // The header is inflated once here; updateUserInfo fills it now and again on each resume.
        navigationHeaderView = navigationView.inflateHeaderView(R.layout.drawer_header);
        updateUserInfo();
        ImageView ivWatermark = (ImageView) navigationHeaderView.findViewById(R.id.watermark);
        ImageView ivEditButton = (ImageView) navigationHeaderView.findViewById(R.id.edit_button);
        ImageLoader.loadImage(MyApplication.getContext(), ivWatermark, R.drawable.logo, true);
        ivEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NavigationDrawerActivity.this, EditDetailsActivity.class);
                startActivity(intent);
            }
        });
        // updateUserInfo replaces this listener with an identical one when a user loads; if the
        // lookup fails, this one stays.
        navigationHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MyApplication.showMyDetails();
            }
        });

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        boolean fragmentChanged = false;
                        Fragment fragment = null;

                        // Ids not listed here take no action, but still fall through to the check
                        // and drawer close below.
                        switch (menuItem.getItemId()) {
                            case R.id.nav_discover:
                                showDiscover();
                                break;
                            case R.id.nav_feed:
                                showFeed();
                                break;
                            case R.id.nav_profile:
                                showProfile();
                                break;
                            case R.id.nav_invite_friends:
                                Analytics.sendScreenActionEvent("Invite Friends");
                                MyApplication.showInviteFriends();
                                break;
                            case R.id.nav_settings:
                                showSettings();
                                break;
                            case R.id.nav_logout:
                                Analytics.sendScreenActionEvent("Logout");

                                // The user is fetched before choosing a path; a BadLoginException
                                // only logs and leaves user null.
                                User user = null;
                                try {
                                    user = UserManager.loggedInUser();
                                } catch (BadLoginException e) {
                                    e.printStackTrace();
                                }

                                // On Facebook logout completion, the user is marked logged out
                                // locally before the event is posted; on error, a LogoutEvent
                                // carrying the throwable is posted instead.
                                if (UserManager.isUserLoggedInWithFacebook()) {
                                    ObservableHelper.call(DorviRaEngine.engine().facebookManager().logout(), NavigationDrawerActivity.this)
                                            .subscribe(new Observer<String>() {
                                                @Override
                                                public void onCompleted() {
                                                    UserManager.setUserLoggedOut();
                                                    Util.postEvent(new Events.LogoutEvent());
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {
                                                    throwable.printStackTrace();
                                                    Util.showInfo(throwable.toString());
                                                    Util.postEvent(new Events.LogoutEvent(throwable));
                                                }

                                                @Override
                                                public void onNext(String s) {
                                                    Util.showInfo(s);
                                                }
                                            });
                                }
                                else if (user == null) {
                                    // With no user there is nothing to call remotely, so the local
                                    // logout and event happen at once.
                                    UserManager.setUserLoggedOut();
                                    Util.postEvent(new Events.LogoutEvent());
                                }
                                else {
                                    // Otherwise the user's own logout observable runs; completion
                                    // posts a plain LogoutEvent, and an error posts one carrying
                                    // the throwable.
                                    ObservableHelper.call(user.logout(), NavigationDrawerActivity.this)
                                            .subscribe(new Observer<String>() {
                                                @Override
                                                public void onCompleted() {
                                                    Util.postEvent(new Events.LogoutEvent());
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {
                                                    throwable.printStackTrace();
                                                    Util.showInfo(throwable.toString());
                                                    Util.postEvent(new Events.LogoutEvent(throwable));
                                                }

                                                @Override
                                                public void onNext(String s) {
                                                }
                                            });
                                }
                                break;
                        }
                        if (fragmentChanged) {
                            // Set the fragment
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                        }
                        // Highlight the selected item and close the drawer
                        menuItem.setChecked(true);

                        // Every item, including logout and invite, is marked checked, closes the
                        // drawer and is reported as handled.
                        drawer.closeDrawer(Gravity.START);
                        return true;
                    }
                }
        );
    }

    /**
     * Views are looked up afresh each call; if no user is logged in, the exception is logged and
     * the header keeps its previous text and image.
     */
    private void updateUserInfo() {
        ImageView ivAvatar = (ImageView) navigationHeaderView.findViewById(R.id.avatar);
        TextView tvName = (TextView) navigationHeaderView.findViewById(R.id.name_text);
        TextView tvEmail = (TextView) navigationHeaderView.findViewById(R.id.email_text);
        try {
            User user = UserManager.loggedInUser();

            String name = user.name();
            String email = user.email();
            String avatarUrl = user.avatarUrl();
            ImageLoader.loadImage(MyApplication.getContext(), ivAvatar, avatarUrl, true);
            tvName.setText(name);
            tvEmail.setText(email);
            navigationHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    MyApplication.showMyDetails();
                }
            });
        } catch (BadLoginException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateUserInfo();
    }

    @OnClick(R.id.floatingRecordButton)
    public void onFABClick(View view) {
        onFloatingActionButtonSelected();
    }

    public void restoreActionBar() {
        // Relies on setupToolbar having installed an action bar, and reapplies the title last
        // passed to setTitle.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret;
        // While the drawer is open, the main menu is not inflated and the title is not restored;
        // the superclass decides the menu instead.
        if (!drawer.isDrawerOpen(navigationView)) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            ret = true;
        }
        else {
            ret = super.onCreateOptionsMenu(menu);
        }
        return ret;
    }

    /**
     * These hooks are protected so a subclass can change what a drawer item opens, for example
     * staying put when it is already that screen.
     */
    protected void showFeed() {
        MyApplication.showFeed();
    }

    protected void showDiscover() {
        MyApplication.showDiscover();
    }

    protected void showSettings() {
        MyApplication.showSettings();
    }

    protected void showProfile() {
        MyApplication.showMyDetails();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Kept so restoreActionBar can reapply the title each time the options menu is rebuilt.
        mTitle = title;
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so it never leaves the screen directly: a closed drawer opens,
        // and an open drawer closes and asks for confirmation.
        if (drawer.isDrawerOpen(navigationView)) {
            drawer.closeDrawer(Gravity.LEFT);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.confirm_exit))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Analytics.sendScreenActionEvent("Exit");
                            finish();
                            // finishAffinity also finishes the activities below this one that
                            // share its affinity, so confirming leaves the app's stack rather than
                            // only this screen.
                            finishAffinity();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setCancelable(true)
                    .create();
            // Tapping outside, pressing back or choosing no only dismisses the dialog; only yes
            // exits.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else {
            drawer.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Debug items are consumed here and return true; any other id gets the superclass result.
        boolean ret = true;
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.dbg_action_stopstart:
                startActivity(new Intent(this, StopStartActivity.class));
                break;
            case R.id.dbg_action_process_video:
                startActivity(new Intent(this, ProcessVideoActivity.class));
                break;
            case R.id.dbg_action_filter_video:
                startActivity(new Intent(this, FiltersActivity.class));
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
