/*
 * Base activity for the app's screens. It registers each activity with the engine's event bus,
 * records it in MyApplication as the current activity, passes its lifecycle steps on to registered
 * ActivityLifecycleCallbacks and checks login on every resume. When requireLogin is true, a resume
 * hands the current user to onResumeLoggedIn, either at once or after an automatic login. If no
 * user can be obtained, the login state is cleared and onLoggedOut posts a LogoutEvent. It also
 * opens search from the shared menu action, forwards activity results to the Facebook manager and
 * tints the record button.
 */
package com.dorvira.mark2.activity;

import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.Events;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

import rx.Subscriber;

public class BaseActivity extends RxAppCompatActivity {

    /**
     * Listeners are called in the order they were added. Each loop walks this list with a live
     * iterator, so adding or removing a listener from inside a callback makes ArrayList throw
     * ConcurrentModificationException.
     */
    ArrayList<Application.ActivityLifecycleCallbacks> listeners =
            new ArrayList<Application.ActivityLifecycleCallbacks>();

    /**
     * A subclass sets this to false before resume to skip the login check in onPostResume
     * entirely.
     */
    protected boolean requireLogin = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register for event bus events
        DorviRaEngine.engine().eventBus().register(this); //todo: i guess i should unregister eventually
        //track activity changes
        MyApplication.setActivity(this); //todo: does removal need tracking?
        // The list starts empty for each instance, so only listeners added before super.onCreate,
        // for example in a field initializer, receive onActivityCreated.
        Iterator<Application.ActivityLifecycleCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()){
            Application.ActivityLifecycleCallbacks callback = iterator.next();
            callback.onActivityCreated(this, savedInstanceState);
        }
    }

    /**
     * Hook for subclasses that receives the current user. It may run during onPostResume or later
     * from the automatic-login subscriber.
     */
    protected void onResumeLoggedIn(User user) {}

    /**
     * The content view must already contain a Toolbar with id R.id.toolbar. Otherwise no action
     * bar is installed and getSupportActionBar returns null on the next line.
     */
    protected Toolbar setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return toolbar;
    }

    public void onFloatingActionButtonSelected() {
        Analytics.sendScreenActionEvent("Navigation Record Button");

        MyApplication.showGenres();
    }

    /**
     * This also sets the title on the support action bar, so it must not run before setupToolbar
     * has installed one.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    public void addListener(Application.ActivityLifecycleCallbacks listener){
        listeners.add(listener);
    }

    public void removeListener(Application.ActivityLifecycleCallbacks listener){
        listeners.remove(listener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Iterator<Application.ActivityLifecycleCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()){
            Application.ActivityLifecycleCallbacks callback = iterator.next();
            callback.onActivityStarted(this);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This is set again on each resume so that MyApplication tracks the activity most recently
        // brought to the front, not only the last one created.
        MyApplication.setActivity(this);

        Iterator<Application.ActivityLifecycleCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()){
            Application.ActivityLifecycleCallbacks callback = iterator.next();
            callback.onActivityResumed(this);
        }

        // Layouts without R.id.floatingRecordButton skip the tint. A single empty state set
        // matches every state, so R.color.fab applies whether the button is pressed, focused or
        // idle.
        FloatingActionButton button = (FloatingActionButton) findViewById(R.id.floatingRecordButton);
        if (button != null) {
            button.setBackgroundTintList(new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{ContextCompat.getColor(this, R.color.fab)}
            ));
        }


        // There are three outcomes. An existing session calls onResumeLoggedIn at once, an
        // automatic login calls it later from onNext, and otherwise the user is marked logged out.
        if(requireLogin) {
            if (UserManager.isUserLoggedIn()) {
                try {
                    onResumeLoggedIn(UserManager.loggedInUser());
                } catch (BadLoginException e) {
                    e.printStackTrace();
                    UserManager.setUserLoggedOut();
                    onLoggedOut();
                }
            } else if (UserManager.canLoginAutomatically()) {
                // No scheduler is applied here, so onResumeLoggedIn and onLoggedOut run on
                // whatever thread automaticLogIn emits on.
                UserManager.automaticLogIn().subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        UserManager.setUserLoggedOut();
                        onLoggedOut();
                    }

                    @Override
                    public void onNext(User user) {
                        onResumeLoggedIn(user);
                    }
                });
            } else {
                //UserManager says logout, so that's what I'll do:
                UserManager.setUserLoggedOut();
                onLoggedOut();
            }
        }
    }

    /**
     * By default a lost login posts a LogoutEvent through Util.postEvent, and subclasses may
     * override this to react locally.
     */
    protected void onLoggedOut() {
        Util.postEvent(new Events.LogoutEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Iterator<Application.ActivityLifecycleCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()){
            Application.ActivityLifecycleCallbacks callback = iterator.next();
            callback.onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Iterator<Application.ActivityLifecycleCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()){
            Application.ActivityLifecycleCallbacks callback = iterator.next();
            callback.onActivityStopped(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Iterator<Application.ActivityLifecycleCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()){
            Application.ActivityLifecycleCallbacks callback = iterator.next();
            callback.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Iterator<Application.ActivityLifecycleCallbacks> iterator = listeners.iterator();
        while (iterator.hasNext()){
            Application.ActivityLifecycleCallbacks callback = iterator.next();
            callback.onActivityDestroyed(this);
        }
        // Listeners are cleared after being told of the destroy, so this instance stops holding
        // them.
        listeners.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // R.id.action_search opens SearchActivity from any subclass whose menu has that item, and
        // every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is passed on regardless of request code, so a Facebook flow started from
        // any screen can complete.
        DorviRaEngine.engine().facebookManager().onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * This returns null when the current layout has no view with id R.id.coordinator_layout.
     */
    public View getCoordinatorLayout() {
        return findViewById(R.id.coordinator_layout);
    }
}
