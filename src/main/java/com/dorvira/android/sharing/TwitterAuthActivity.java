/*
 * Runs Twitter's OAuth sign-in in a separate activity. onCreate fetches a request token on an io
 * thread and opens the authorization page with the app's own scheme as the callback. When the
 * browser redirects back, onNewIntent takes the callback URI, exchanges the verifier for an access
 * token, stores it through TwitterManager.setTokens, and then posts the tweet passed in the
 * launching intent's extra. The Twitter client and request token are held in fields between these
 * two steps, so the callback has to reach the same activity instance.
 */
package com.dorvira.android.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.io.Analytics;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAuthActivity extends Activity {

    /**
     * Both are set by oauthRequestToken and reused by retrieveAccessToken; they stay null until
     * the first step has run.
     */
    private Twitter mTwitter;
    private RequestToken mRequestToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribes with no observer; a failure is handled inside the observable itself by
        // printing it and finishing the activity.
        oauthRequestToken().subscribe();
        DorviRaLog.v(DorviRaEngine.LOG_SHARING, "Request the token");
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        DorviRaLog.v(DorviRaEngine.LOG_SHARING, "NEW INTENT");
        final Uri uri = intent.getData();
        // Any other intent, including one without data, just closes the activity.
        if (uri != null && uri.getScheme().equals(DorviRaEngine.engine().twitterScheme())) {

            DorviRaLog.v(DorviRaEngine.LOG_SHARING, "Retrieve access token");
            retrieveAccessToken(uri).subscribe(new Subscriber<String>() {
                @Override
                public void onCompleted() {
                    DorviRaLog.v(DorviRaEngine.LOG_SHARING, "Send the tweet");
                    // getIntent still returns the launching intent because onNewIntent doesn't
                    // replace it here, so this is the text TwitterManager.authenticate put in.
                    String msg = getIntent().getStringExtra("tweet_msg");
                    if (msg != null) {
                        // By now setTokens has set the authenticated flag, so sendTweet posts the
                        // tweet instead of launching this activity again.
                        TwitterManager.sendTweet(TwitterAuthActivity.this, msg);
                    }
                    finish();
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(TwitterAuthActivity.this, "Sharing failed", Toast.LENGTH_LONG).show();
                    DorviRaLog.e(DorviRaEngine.LOG_SHARING, e.toString());
                    finish();
                }

                @Override
                public void onNext(String s) {

                }
            });
        } else {
            finish();
        }
    }

    private Observable<String> oauthRequestToken(){
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                Configuration conf = new ConfigurationBuilder()
                        .setOAuthAuthenticationURL("https://api.twitter.com/oauth/request_token")
                        .setOAuthAccessTokenURL("https://api.twitter.com/oauth/access_token")
                        .setOAuthAuthorizationURL("https://api.twitter.com/oauth/authorize")
                        .setOAuthRequestTokenURL("https://api.twitter.com/oauth/request_token")
                        .setRestBaseURL("https://api.twitter.com/1.1/")
                        .setOAuthConsumerKey(DorviRaEngine.engine().twitterConsumerKey())
                        .setOAuthConsumerSecret(DorviRaEngine.engine().twitterSecretKey())
                        .build();

                mTwitter = new TwitterFactory(conf).getInstance();

                try {
                    // The callback URL is built from the engine's scheme and callback values; the
                    // browser opens it after authorization, and onNewIntent matches its scheme.
                    mRequestToken = mTwitter.getOAuthRequestToken(DorviRaEngine.engine().twitterScheme() + "://" + DorviRaEngine.engine().twitterCallback());
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mRequestToken.getAuthenticationURL())).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure closes the activity without a message and without calling
                    // onError.
                    finish();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Does the exchange on an io thread and delivers the result on the main thread, so the
     * subscriber in onNewIntent can show a Toast and call finish. It never emits items, only
     * completion or an error.
     */
    private Observable<String> retrieveAccessToken(final Uri uri){

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String oauthVerifier = uri.getQueryParameter("oauth_verifier");

                // A callback without a verifier is reported as the user denying access.
                if(oauthVerifier == null) {

                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Throwable("You have denied access to Twitter"));
                    }

                } else {

                    try {
                        // The verifier pairs with the request token fetched by this same instance
                        // in oauthRequestToken.
                        AccessToken at = mTwitter.getOAuthAccessToken(mRequestToken, oauthVerifier);
                        TwitterManager.setTokens(at.getToken(), at.getTokenSecret());

                        Analytics.sendScreenActionEvent("Share Authentication", "Type", "Twitter");

                        DorviRaLog.v(DorviRaEngine.LOG_SHARING, "Set twitter authenticated");

                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }

                    } catch (Exception e) {

                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(e);
                        }

                    }

                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
