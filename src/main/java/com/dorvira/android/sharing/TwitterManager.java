/*
 * Keeps Twitter credentials in the app preferences and posts tweets with them through twitter4j.
 * setTokens stores the access token pair, sets the authenticated flag and sends the pair to the
 * server, and signOut clears them. sendTweet checks the flag first. When it is unset, it launches
 * TwitterAuthActivity with the message, and that activity later calls setTokens and then sendTweet
 * again. When it is set, the tweet is posted on an io thread and the outcome is posted as a
 * TwitterPostEvent on the engine's event bus.
 */
package com.dorvira.android.sharing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.UserManager;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterManager {

    /**
     * Posted on the engine event bus after a tweet attempt; errorCode is 0 on success and the
     * TwitterException's code on failure.
     */
    public static class TwitterPostEvent {

        public boolean success;
        public int errorCode;

        public TwitterPostEvent(boolean success, int errorCode) {
            this.success = success;
            this.errorCode = errorCode;
        }
    }

    /**
     * Authentication is tracked by this separate boolean, not by whether the tokens are present.
     */
    static String TWITTER_AUTHENTICATED = "twitter_authenticated";

    public static void setTokens(String accessToken, String tokenSecret){

        SharedPreferences.Editor editor = DorviRaEngine.engine().appPreferences().edit();
        // These key names are shared with sendTweet and the getters below.
        editor.putString("oauth_token", accessToken);
        editor.putString("oauth_token_secret", tokenSecret);
        editor.putBoolean(TWITTER_AUTHENTICATED, true);
        editor.commit();

        try {
            // Sends the pair as the first two token slots; a failed lookup of the logged-in user
            // is only printed, and the local state is kept.
            UserManager.loggedInUser().updateTokens(accessToken, tokenSecret, null, null, null, null).subscribe(DorviRaEngine.errorCatcher());
        } catch (BadLoginException e) {
            e.printStackTrace();
        }
    }

    public static boolean isAuthenticated(){

        return DorviRaEngine.engine().appPreferences().getBoolean(TWITTER_AUTHENTICATED, false);
    }

    /**
     * Clears only the local copies; the server keeps what setTokens sent.
     */
    public static void signOut(){

        SharedPreferences.Editor editor = DorviRaEngine.engine().appPreferences().edit();
        editor.remove("oauth_token");
        editor.remove("oauth_token_secret");
        editor.putBoolean(TWITTER_AUTHENTICATED, false);
        editor.commit();
    }

    public static void authenticate(Activity activity, String msg){

        DorviRaLog.v(DorviRaEngine.LOG_SHARING, "Start the TwitterAuthActivity");

        // Launch OAuth handler activity
        Intent intent = new Intent(activity, TwitterAuthActivity.class);
        intent.putExtra("tweet_msg", msg);
        // SINGLE_TOP reuses a TwitterAuthActivity that is already on top instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
        activity.startActivity(intent);
    }

    /**
     * Posts msg on an io thread with the stored token pair and reports the result only through the
     * event bus. Errors that aren't TwitterException post no event.
     */
    public static void sendTweet(final Activity context, final String msg){

        if(!isAuthenticated()){
            authenticate(context, msg);
        }
        else {

            DorviRaLog.v(DorviRaEngine.LOG_SHARING, "TwitterManager : Send the tweet");

            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    try {
                        SharedPreferences prefs = DorviRaEngine.engine().appPreferences();

                        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
                        configurationBuilder.setOAuthConsumerKey(DorviRaEngine.engine().twitterConsumerKey());
                        configurationBuilder.setOAuthConsumerSecret(DorviRaEngine.engine().twitterSecretKey());

                        // Missing tokens default to empty strings and are still set on the
                        // configuration.
                        String access_token = prefs.getString("oauth_token", "");
                        String access_token_secret = prefs.getString("oauth_token_secret", "");
                        configurationBuilder.setOAuthAccessToken(access_token);
                        configurationBuilder.setOAuthAccessTokenSecret(access_token_secret);

                        Configuration configuration = configurationBuilder.build();
                        TwitterFactory twitterFactory = new TwitterFactory(configuration);
                        Twitter twitter = twitterFactory.getInstance();

                        // Blocking network call, which is why the observable subscribes on the io
                        // scheduler.
                        twitter.updateStatus(msg);

                        subscriber.onCompleted();
                    } catch (TwitterException e) {
                        subscriber.onError(e);
                        e.printStackTrace();
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onCompleted() {
                            // Runs on the main thread because of observeOn, so bus subscribers
                            // receive the event there.
                            DorviRaEngine.engine().eventBus().post(new TwitterPostEvent(true, 0));
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof TwitterException) {
                                TwitterException twitterException = (TwitterException) e;
                                DorviRaEngine.engine().eventBus().post(new TwitterPostEvent(false, twitterException.getErrorCode()));
                                DorviRaLog.e(DorviRaEngine.LOG_SHARING, "getErrorMessage " + twitterException.getErrorMessage());
                            }
                        }

                        @Override
                        public void onNext(String s) {

                        }
                    });

        }
    }

    /**
     * Returns an empty string when no token is stored.
     */
    public static String getOauthToken(){
        return DorviRaEngine.engine().appPreferences().getString("oauth_token", "");
    }

    public static String getOauthTokenSecret(){
        return DorviRaEngine.engine().appPreferences().getString("oauth_token_secret", "");
    }
}
