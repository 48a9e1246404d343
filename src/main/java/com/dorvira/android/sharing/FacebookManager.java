/*
 * Wraps Facebook login through the Facebook SDK's LoginManager as RxJava observables, with one
 * shared instance handed out by initialiseFacebook. A caller must first pass an Activity to
 * setActivity, then forward activity results to onActivityResult so the CallbackManager can
 * deliver the login outcome to the callback that login registers. On success the access token is
 * saved in the app preferences under a fixed key and sent to the user's server record.
 * isAuthenticated and getAccessToken read that saved value back, and signOut removes it after the
 * SDK logout succeeds. One lock object guards the activity, callback registration, logout and
 * result forwarding.
 */
package com.dorvira.android.sharing;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class FacebookManager {

    /**
     * Shared instance, created on the first initialiseFacebook call and returned unchanged on
     * every later one.
     */
    public static FacebookManager mInstance = null;

    private Activity mActivity = null;
    /**
     * Lock held while setting the activity, registering the login callback and starting login,
     * logging out, and forwarding activity results, so these steps don't interleave.
     */
    private final Object mFacebookSyncObject = new Object();

    private static final String FACEBOOK_TOKEN = "facebook_token";
    /**
     * Created once per instance; the same callback manager receives the registration in login and
     * the results forwarded by onActivityResult, which is how the login outcome reaches the
     * subscriber.
     */
    CallbackManager callbackManager;

    private FacebookManager() {

        callbackManager = CallbackManager.Factory.create();
    }

    public static FacebookManager initialiseFacebook() {
        if (mInstance == null) {

            mInstance = new FacebookManager();
        }
        return mInstance;
    }

    public void setActivity(Activity activity) {

        synchronized (mFacebookSyncObject) {
            mActivity = activity;
        }
    }

    /**
     * Cold observable: nothing happens until subscription, when the callback is registered and the
     * login flow starts with the held activity. On success it emits the token once and completes.
     * A Facebook error becomes onError, and a cancel emits nothing and never terminates. The
     * activity check runs when login is called, not on subscribe.
     */
    public Observable<String> login() {

        if (mActivity == null) {
            return Observable.error(new Exception("Need to set Activity first!"));
        }
        else {
            return Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(@NotNull final Subscriber<? super String> subscriber) {
                    synchronized (mFacebookSyncObject) {
                        try {

                            // The callback must be registered before the login flow starts,
                            // because the result only arrives later through onActivityResult.
                            LoginManager.getInstance().registerCallback(callbackManager,
                                    new FacebookCallback<LoginResult>() {
                                        @Override
                                        public void onSuccess(LoginResult loginResult) {
                                            subscriber.onNext(loginResult.getAccessToken().getToken());
                                            Analytics.sendScreenActionEvent("Share Authentication", "Type", "Facebook");
                                            // Storing happens after onNext, so the token is saved
                                            // before completion but not before it is emitted.
                                            FacebookManager.setToken(loginResult.getAccessToken().getToken());
                                            subscriber.onCompleted();
                                        }

                                        @Override
                                        public void onCancel() {

                                        }

                                        @Override
                                        public void onError(FacebookException exception) {
                                            subscriber.onError(new Exception("Facebook error " + exception.toString()));
                                        }
                                    });

                            // Requests only the public_profile and user_friends read permissions;
                            // the outcome returns through onActivityResult.
                            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "user_friends"));

                        } catch (Exception e) {
                            // No error is delivered to a subscriber that has already unsubscribed.
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(e);
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * Saves the token with commit, which writes synchronously, then sends it to the server as the
     * fourth token slot of updateTokens. A BadLoginException from loggedInUser is only printed,
     * and the local copy stays in place.
     */
    private static void setToken(String token) {

        // Save the token
        DorviRaEngine.engine().appPreferences().edit()
                .putString(FACEBOOK_TOKEN, token)
                .commit();

        // Save it to the server
        try {
            UserManager.loggedInUser()
                    .updateTokens(null, null, null, token, null, null)
                    .subscribe(DorviRaEngine.errorCatcher());
        } catch (BadLoginException e) {
            e.printStackTrace();
        }
    }

    /**
     * On subscription, logs out of the SDK, emits a fixed message, then completes. It doesn't
     * touch the stored token; signOut clears that.
     */
    public Observable<String> logout() {

        if (mActivity == null) {
            return Observable.error(new Exception("Need to set Activity first!"));
        }
        else {
            return Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(@NotNull final Subscriber<? super String> subscriber) {
                    synchronized (mFacebookSyncObject) {
                        try {
                            LoginManager.getInstance().logOut();
                            subscriber.onNext("Logout completed");
                            subscriber.onCompleted();
                        }
                        catch (Exception e) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(e);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks the stored token at call time. When it is missing, the returned observable first runs
     * login and subscribes the caller to the posting observable only once login completes. The
     * token login emits is ignored, and login errors pass straight to the caller.
     */
    public Observable<String> postToWall(final String title, final String caption, final String message, final String link, final String imageURL) {

        synchronized (mFacebookSyncObject) {
            if (!isAuthenticated()) {

                return Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(@NotNull final Subscriber<? super String> subscriber) {

                        login().subscribe(new Subscriber<String>() {
                            @Override
                            public void onCompleted() {

                                doPostToWall(title, caption, message, link, imageURL).subscribe(subscriber);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(String s) {
                                // NO OP
                            }
                        });
                    }
                });


            }
            else {
                return doPostToWall(title, caption, message, link, imageURL);
            }
        }

    }

    private Observable<String> doPostToWall(final String title, final String caption, final String message, final String link, final String imageURL) {
        return null;
    }

    /**
     * Only checks that a token is stored; the token isn't validated with Facebook here.
     */
    public boolean isAuthenticated() {

        // The token is stored whenever the user is logged in
        return getAccessToken() != null;
    }

    /**
     * Fire-and-forget login: errors and the emitted token are discarded, so success shows only
     * through the stored token.
     */
    public void authenticate() {
        login().subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                // NO OP
            }

            @Override
            public void onError(Throwable e) {
                // NO OP
            }

            @Override
            public void onNext(String s) {

            }
        });
    }

    /**
     * Must be called from the host activity's result callback; without it the registered login
     * callback never fires and the login observable never emits.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (mFacebookSyncObject) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The token is removed in onNext, so it is cleared only when the SDK logout succeeds; a logout
     * error leaves it stored.
     */
    public void signOut() {

        logout().subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                // NO OP
            }

            @Override
            public void onError(Throwable e) {
                // NO OP
            }

            @Override
            public void onNext(String s) {
                // Sign out
                DorviRaEngine.engine().appPreferences().edit().remove(FACEBOOK_TOKEN).commit();
            }
        });
    }

    /**
     * Returns null when no token has been stored.
     */
    public String getAccessToken() {

        return DorviRaEngine.engine().appPreferences().getString(FACEBOOK_TOKEN, null);
    }

}
