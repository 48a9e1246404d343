/*
 * Implements the engine's callbacks into the app: the application Context, Intents for
 * notification taps, track purchases, and lazily created Facebook and app-info objects. Every
 * notification Intent is the same one, which restarts SplashActivity in a cleared task, so any
 * tapped notification reopens the app at its splash screen, whatever recording, user or update it
 * concerns. Purchases go to the logged-in user; incoming notifications and the playback engine are
 * left untouched.
 */
package com.dorvira.mark2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.sharing.FacebookManager;
import com.dorvira.mark2.activity.SplashActivity;
import com.dorvira.model.audio.base.PlaybackEngineBase;
import com.dorvira.model.billing.Purchase;
import com.dorvira.model.data.notification.DorviRaNotification;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;

import rx.Observable;

public class MyDorviRaEngineListener implements DorviRaEngine.DorviRaEngineListener {

    private FacebookManager mFacebookManager;
    private DorviRaEngine.DorviRaAppInfo mDorviRaAppInfo;

    @Override
    public Context getContext() {
        return MyApplication.getInstance();
    }

    @Override
    public Intent getIntentForMainActivity() {
        Intent i = new Intent(MyApplication.getContext(), SplashActivity.class);
        // NEW_TASK lets the Intent start from the application Context rather than from an
        // Activity. CLEAR_TASK drops any activities already in that task, so the splash screen
        // becomes the only one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    @Override
    public Intent getIntentForRecordingNotificationActivity(Recording r) {
        return getIntentForMainActivity();
    }

    @Override
    public Intent getIntentForUploadRecordingNotificationActivity() {
        return getIntentForMainActivity();
    }

    @Override
    public Intent getIntentForUpdatesAvailableNotificationActivity() {
        return getIntentForMainActivity();
    }

    @Override
    public Intent getIntentForFollowNotificationActivity(User follower) {
        return getIntentForMainActivity();
    }

    @Override
    public Intent getIntentForDefaultNotificationActivity() {
        return getIntentForMainActivity();
    }

    @Override
    public void handleNotification(DorviRaNotification notification) {
    }

    @Override
    public Observable<Track> purchase(Activity activity, Track track, Purchase purchase) throws BadLoginException {
        // The store's purchase (or none, for a card) goes to the server, which unlocks the track.
        return UserManager.loggedInUser().purchase(track.id(), purchase);
    }

    @Override
    public void setPlayer(PlaybackEngineBase playbackEngine) {
        //For now do nothing with the player
    }

    @Override
    public FacebookManager getFacebookManager() {
        // The manager is built on the first request and then reused by this listener.
        if(null == mFacebookManager) {
            mFacebookManager = FacebookManager.initialiseFacebook();
        }
        return mFacebookManager;
    }

    @Override
    public DorviRaEngine.DorviRaAppInfo appInfo() {
        // The same lazy pattern applies here: one MyDorviRaAppInfo per listener, created on first
        // use.
        if(null == mDorviRaAppInfo) {
            mDorviRaAppInfo = new MyDorviRaAppInfo();
        }
        return mDorviRaAppInfo;
    }
}
