package com.dorvira.mark2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.FacebookSdk;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.gcm.GCMClient;
import com.dorvira.mark2.activity.ArtistDetailsActivity;
import com.dorvira.mark2.activity.BaseActivity;
import com.dorvira.mark2.activity.DiscoverActivity;
import com.dorvira.mark2.activity.FeedActivity;
import com.dorvira.mark2.activity.GenresActivity;
import com.dorvira.mark2.activity.HashtagListActivity;
import com.dorvira.mark2.activity.RecordActivity;
import com.dorvira.mark2.activity.RecordReviewActivity;
import com.dorvira.mark2.activity.RecordReviewFilterActivity;
import com.dorvira.mark2.activity.RecordingDetailActivity;
import com.dorvira.mark2.activity.SettingsActivity;
import com.dorvira.mark2.activity.ShareActivity;
import com.dorvira.mark2.activity.SignupActivity;
import com.dorvira.mark2.activity.SplashActivity;
import com.dorvira.mark2.activity.TourActivity;
import com.dorvira.mark2.activity.UploadBeatActivity;
import com.dorvira.mark2.activity.UserDetailsActivity;
import com.dorvira.mark2.layout.dialog.InviteFriendsDialog;
import com.dorvira.mark2.layout.dialog.LoginDialog;
import com.dorvira.mark2.layout.dialog.WelcomeDialog;
import com.dorvira.mark2.util.DorviRaShaderManager;
import com.dorvira.mark2.util.SettingsManager;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.artist.ArtistBean;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserBean;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.io.http.RequestParams;
import com.squareup.otto.Subscribe;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The application: starts the engine and the app's services, keeps track of the screen in front,
 * and opens the app's screens for the rest of the code.
 */
public class MyApplication extends Application {

    /** Test builds share links to the sandbox host and show sensor readings on the recorder. */
    public static final boolean IS_TEST = false;

    /** A recording to open once the user is signed in (from a recording link), or 0. */
    public static long showRecordingId;

    private static MyApplication sInstance;
    private static BaseActivity sActivity;
    private HttpProxyCacheServer mProxy;
    private GCMClient mGCMClient;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        FacebookSdk.sdkInitialize(this);
        DorviRaEngine.createEngine(new MyDorviRaEngineListener());
        Analytics.init(this, R.xml.app_tracker, DorviRaEngine.engine().mixpanelKey());
        SettingsManager.init();
        DorviRaShaderManager.getInstance().init(this);
        DorviRaEngine.engine().eventBus().register(this);
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance;
    }

    /** The screen in front, or the last one that was. */
    public static BaseActivity getActivity() {
        return sActivity;
    }

    /** Also the activity the Facebook sign-in runs from; the first one registers for push messages. */
    public static void setActivity(BaseActivity activity) {
        sActivity = activity;
        DorviRaEngine.engine().facebookManager().setActivity(activity);
        if (sInstance.mGCMClient == null) {
            sInstance.mGCMClient = new GCMClient(activity);
        }
    }

    /** The front screen's coordinator layout, where snackbars go; null when it has none. */
    public static View getCoordinatorLayout() {
        return sActivity != null ? sActivity.getCoordinatorLayout() : null;
    }

    public static HttpProxyCacheServer getProxy() {
        if (sInstance.mProxy == null) {
            sInstance.mProxy = new HttpProxyCacheServer(sInstance);
        }
        return sInstance.mProxy;
    }

    /** Recordings are shared through the app's own share screen, not the plain share dialog. */
    public static boolean useSimpleShare() {
        return false;
    }

    /** Below this light level (lux) the recorder warns that it is too dark. */
    public static int lowLightThreshold() {
        return 10;
    }

    public static String getRecordingVideoUrl(long userId, long recordingId) {
        return DorviRaEngine.engine().dorviRaMediaURL() + "/users/" + userId + "/recordings/" + recordingId + "/video.mp4";
    }

    public static String getRecordingStillUrl(long userId, long recordingId) {
        return DorviRaEngine.engine().dorviRaMediaURL() + "/users/" + userId + "/recordings/" + recordingId + "/still.jpg";
    }

    public static String getUserAvatarUrl(long userId) {
        return DorviRaEngine.engine().dorviRaMediaURL() + "/users/" + userId + "/avatar";
    }

    /**
     * A finished sign-in opens the main screen, and then the recording a link asked for.
     */
    @Subscribe
    public void onLogin(Events.LoginEvent event) {
        if (event.user == null) {
            return;
        }
        showFeed();
        if (showRecordingId != 0) {
            showRecordingDetails(showRecordingId, null, null);
            showRecordingId = 0;
        }
    }

    /**
     * Signing out goes back to the splash screen, unless it is already in front.
     */
    @Subscribe
    public void onLogout(Events.LogoutEvent event) {
        if (!(sActivity instanceof SplashActivity)) {
            sInstance.startActivity(DorviRaEngine.engine().getIntentForMainActivity());
        }
    }

    private static void start(Class<?> screen, Bundle options, Intent intent) {
        intent.setClass(sInstance, screen);
        if (sActivity != null && !sActivity.isFinishing()) {
            sActivity.startActivity(intent, options);
        } else {
            sInstance.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options);
        }
    }

    private static void start(Class<?> screen) {
        start(screen, null, new Intent());
    }

    /** The main screen, as the only screen of its task. */
    public static void showFeed() {
        start(FeedActivity.class, null, new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static void showDiscover() {
        start(DiscoverActivity.class);
    }

    public static void showGenres() {
        start(GenresActivity.class);
    }

    public static void showSettings() {
        start(SettingsActivity.class);
    }

    public static void showAddBeat() {
        start(UploadBeatActivity.class);
    }

    /** Showcase recordings, for browsing without an account. */
    public static void showTour() {
        start(TourActivity.class);
    }

    public static void showSignup() {
        start(SignupActivity.class);
    }

    /**
     * With a message, asks the user to sign in first; without one, goes to the sign-in screen.
     */
    public static void showSignupDialog(String message) {
        if (message == null) {
            showSignup();
        } else {
            new LoginDialog(sActivity, message).show();
        }
    }

    public static void showWelcomeDialog() {
        new WelcomeDialog(sActivity).show();
    }

    public static void showInviteFriends() {
        new InviteFriendsDialog(sActivity).show();
    }

    public static void showFacebookLogin() {
        DorviRaEngine.engine().facebookManager().login().subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Util.showInfo(sInstance.getString(R.string.login_error) + e);
            }

            @Override
            public void onNext(String token) {
            }
        });
    }

    public static void showMyDetails() {
        try {
            showUserDetails(UserManager.loggedInUser().bean(), null);
        } catch (BadLoginException e) {
            showSignupDialog(sInstance.getString(R.string.need_to_sign_in));
        }
    }

    public static void showUserDetails(UserBean user, Bundle options) {
        start(UserDetailsActivity.class, options, new Intent().putExtra(Constants.ITEM_DATA, user));
    }

    /** The user is fetched first, so the profile has their details. */
    public static void showUserDetails(long userId, Bundle options) {
        showFetchedUser(User.fetch(userId, true), options, sInstance.getString(R.string.unknown_error));
    }

    /** An @name in a text: the user is looked up by name first. */
    public static void showUserDetails(String name) {
        showFetchedUser(User.fetch(name), null, sInstance.getString(R.string.user_not_found, name));
    }

    private static void showFetchedUser(Observable<User> user, final Bundle options, final String error) {
        user.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<User>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Util.showInfo(error);
            }

            @Override
            public void onNext(User user) {
                showUserDetails(user.bean(), options);
            }
        });
    }

    public static void showRecordingDetails(long recordingId, String imageUrl, Bundle options) {
        start(RecordingDetailActivity.class, options, new Intent()
                .putExtra(Constants.ITEM_ID, recordingId)
                .putExtra(Constants.ITEM_IMAGE, imageUrl));
    }

    public static void showHashtagListActivity(String hashtag) {
        start(HashtagListActivity.class, null, new Intent().putExtra(Constants.ITEM_DATA, hashtag));
    }

    public static void showArtistDetails(ArtistBean artist) {
        start(ArtistDetailsActivity.class, null, new Intent().putExtra(Constants.ITEM_DATA, artist));
    }

    public static void recordSong(TrackBean track) {
        start(RecordActivity.class, null, new Intent().putExtra(Constants.ITEM_DATA, track));
    }

    /**
     * The takes are joined into outputPath, the take's own name. Where the device draws with
     * OpenGL ES 2, the review offers the video filters.
     */
    public static void showRecordReviewActivity(String[] videoPaths, String outputPath, TrackBean track) {
        ActivityManager activityManager = (ActivityManager) sInstance.getSystemService(ACTIVITY_SERVICE);
        boolean filters = activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        start(filters ? RecordReviewFilterActivity.class : RecordReviewActivity.class, null, new Intent()
                .putExtra(Constants.FILENAMES_ARR, videoPaths)
                .putExtra(Constants.FILENAME_STR, outputPath)
                .putExtra(Constants.ITEM_DATA, track));
    }

    /** Shares a recording that is already uploaded. */
    public static void showRecordShareActivity(RecordingBean recording) {
        start(ShareActivity.class, null, new Intent().putExtra(Constants.ITEM_DATA, recording));
    }

    /** Shares, and so uploads, a new take. */
    public static void showRecordShareActivity(String filename, String thumbFilename, String caption, TrackBean track) {
        start(ShareActivity.class, null, new Intent()
                .putExtra(Constants.FILENAME_STR, filename)
                .putExtra(Constants.ITEM_IMAGE, thumbFilename)
                .putExtra(Constants.ITEM_NAME, caption)
                .putExtra(Constants.ITEM_DATA, track));
    }

    public static void reportRecording(final long recordingId, String name) {
        confirmReport(sInstance.getString(R.string.report_recording_text, name), new Runnable() {
            @Override
            public void run() {
                new Recording(new RecordingBean(recordingId)).reportAbuse();
            }
        });
    }

    public static void reportUser(final long userId, String name) {
        confirmReport(sInstance.getString(R.string.report_user_text, name), new Runnable() {
            @Override
            public void run() {
                DorviRaEngine.engine().serverRequestManager()
                        .executeAPIPost(DorviRaEngine.engine().dorviRaAPIURL() + "/abuse_reports",
                                new RequestParams("abuse_report[user_id]", "" + userId))
                        .subscribe(DorviRaEngine.errorCatcher());
            }
        });
    }

    private static void confirmReport(String message, final Runnable report) {
        new AlertDialog.Builder(sActivity)
                .setTitle(R.string.report_title)
                .setMessage(message)
                .setPositiveButton(R.string.report_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report.run();
                        Util.showInfo(sInstance.getString(R.string.report_sent));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
