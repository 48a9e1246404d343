/*
 * Sends app analytics to Facebook app events, Google Analytics and Mixpanel from static methods
 * that share one tracker, one Mixpanel instance and an action-to-category map. init must run
 * first: it activates Facebook logging, creates the tracker and fills the map. It also creates
 * Mixpanel only when given a token and installs a crash handler that records uncaught exceptions
 * before passing them on. sendScreenActionEvent is the common path for actions: Google Analytics
 * gets the mapped category and a label of parameter values, and Mixpanel gets the parameters as
 * properties plus profile updates for some actions. bundleScreenActionEvent throttles repeats of
 * one action, while setUser and reset manage the Mixpanel identity.
 */
package com.dorvira.model.io;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
    // generic
    public static final String PARAM_SCREEN = "Screen";
    /**
     * Parameter keys; the send methods take varargs as alternating key and value, with these keys
     * at even indices.
     */
    public static final String PARAM_TYPE = "Type";
    public static final String PARAM_ID = "Id";
    public static final String PARAM_EXTRA = "Extra";
    public static final String PARAM_PROGRESS = "Progress";
    public static final String PARAM_MESSAGE = "Message";

    // error
    public static final String ACTION_ERROR = "Error";
    public static final String ACTION_NO_CONNECTION = "No Connection";
    public static final String ACTION_EXCEPTION = "Exception";

    // screen view - fake ones
    public static final String SCREEN_TOUR = "Onboarding";
    public static final String PARAM_FROM = "From";
    public static final String PARAM_PUBLIC = "Public";

    // screen view
    public static final String SCREEN_SPLASH = "Splash";
    public static final String SCREEN_LOGIN = "Login";
    public static final String ACTION_LOGIN = "Login";
    public static final String ACTION_SIGNUP = "Signup";
    public static final String ACTION_VIEW_TERMS = "T&C";
    public static final String ACTION_FB_LOGIN_SUCCESS = "Facebook Login Success";
    public static final String ACTION_FB_LOGIN = "Facebook Login";
    public static final String ACTION_GOOGLE_LOGIN = "Google Login";
    public static final String ACTION_GOOGLE_LOGIN_SUCCESS = "Google Login Success";
    public static final String ACTION_LOGIN_SUCCESS = "Login Success";
    public static final String ACTION_SIGNUP_SUCCESS = "Signup Success";
    public static final String ACTION_SOUNDCLOUD_CONNECT_SUCCESS = "SoundCloud Connect Success";

    //screen view and navigation
    public static final String SCREEN_SETTINGS = "Settings";
    public static final String SCREEN_RECORDINGS = "Recordings";
    public static final String SCREEN_EDIT_DETAILS = "Change Name";
    public static final String PARAM_CAMERA = "Camera";
    public static final String PARAM_FILTER = "Filter";
    public static final String ACTION_SOUNDCLOUD_CONNECT = "SoundCloud Connect";
    public static final String ACTION_LOGOUT = "Logout";
    public static final String ACTION_EXIT = "Exit";

    //user detail screen
    public static final String SCREEN_MY_DETAIL = "My Detail";
    public static final String SCREEN_USER_DETAIL = "User Detail";
    public static final String PARAM_USER_ID = "User ID";
    public static final String ACTION_FOLLOW = "Follow";
    public static final String ACTION_INVITE_FRIENDS = "Invite Friends";
    public static final String ACTION_UNFOLLOW = "Unfollow";
    public static final String ACTION_RATE_DIALOG_DISMISSED = "Rate Dialog";
    public static final String SCREEN_FEED_ACTIVITY = "Feed Activity";
    public static final String SCREEN_FEED_RECORDINGS = "Feed Recordings";

    //recording detail screen
    public static final String PARAM_APP_NAME = "App Name";
    public static final String SCREEN_RECORDING_DETAIL = "Recording Detail";
    public static final String SHARE_AUTHENTICATION = "Share Authentication";

    //followers and following screens
    public static final String SCREEN_FOLLOWERS = "Followers";
    public static final String SCREEN_FOLLOWING = "Following";

    //recorder screen
    public static final String STARTED_SOCIAL_AUTH = "Started Social Auth";
    public static final String SCREEN_RECORDER = "Recorder";
    public static final String PARAM_SONG = "Song";
    public static final String PARAM_BEAT_ID = "Beat Id";
    public static final String ACTION_CHOOSE_SONG = "Choose Song";
    public static final String ACTION_START_RECORDING = "Start Recording";
    public static final String ACTION_RESUME_RECORDING = "Resume Recording";
    public static final String ACTION_PAUSE_RECORDING = "Pause Recording";
    public static final String ACTION_BACK_TO_RECORD = "Back To Record Screen";
    public static final String PARAM_RECORDING_ID = "Recording ID";
    public static final String ACTION_SHOW_PREVIEW = "Show Preview";
    public static final String ACTION_SAVE_RECORDING = "Save Recording";
    public static final String ACTION_DELETE_RECORDING = "Delete Recording";
    public static final String ACTION_PROCESS = "Process Video";
    public static final String ACTION_PROCESS_CANCEL = "Process Cancelled";
    public static final String PARAM_PROCESSING_TIME = "Processing Time";
    public static final String PARAM_VIDEO_DURATION = "Video Duration";
    public static final String ACTION_RECEIVED_NOTIFICATION = "Received Push Notification";
    public static final String ACTION_OPENED_NOTIFICATION = "Opened Push Notification";
    public static final String ACTION_SHARE = "Share";
    public static final String ACTION_UNSHARE = "Unshare";
    public static final String ACTION_SAVE_LOCAL = "Save Local";
    public static final String ACTION_DOWNLOAD_COMPLETE = "Download Complete";

    //view screen
    public static final String ACTION_NAV_RECORD = "Navigation Record Button";
    public static final String ACTION_PLAY = "Play";
    public static final String ACTION_LIKE = "Like";
    public static final String ACTION_UNLIKE = "Unlike";
    public static final String ACTION_RESHARE = "Reshare";

    //preview screen
    public static final String SCREEN_PREVIEW = "Preview";
    public static final String SCREEN_FAVOURITES = "Favourites";
    public static final String PARAM_QUERY = "Query";
    public static final String SCREEN_SEARCH = "Search";
    public static final String SCREEN_SEARCH_SONGS = "Search Songs";
    public static final String SCREEN_SEARCH_ARTISTS = "Search Artists";
    public static final String SCREEN_SEARCH_USERS = "Search Users";
    public static final String SCREEN_SEARCH_HASHTAG = "Search Hashtag";

    public static final String SCREEN_ARTIST_DETAIL = "Artist Detail";
    public static final String ACTION_COMMENT = "Comment";
    public static final String ACTION_SEARCH = "Search";
    public static final String ACTION_PREVIEW_SONG = "Preview Song";
    public static final String PARAM_HASHTAG = "Hashtag";
    public static final String ACTION_VIEW_HASHTAG = "View Hashtag";
    public static final String ACTION_VIEW_COMMENTS = "View Comments";
    public static final String SCREEN_DISCOVER = "Discover";
    public static final String SCREEN_SIGNUP = "Signup";
    public static final String SCREEN_SONGS = "Songs";
    public static final String SCREEN_GENRES = "Genres";
    public static final String PARAM_SORT = "Sort";
    public static final String ACTION_CHOOSE_PACK = "Choose Pack";
    public static final String PARAM_PACK = "Pack";
    public static final String ACTION_IMPORT_BEAT = "Import Beat";
    public static final String ACTION_NEW_BEAT = "New Beat";
    public static final String PARAM_ENVIRONMENT = "Environment";
    public static final String PROP_NOTIFICATIONS = "Mixpanel notifications enabled";
    /**
     * PROP_NAME and PROP_EMAIL are the profile property keys that setUser stores the user's name
     * and email under.
     */
    public static final String PROP_NAME = "$name";
    public static final String PROP_EMAIL = "$email";
    public static final String PARAM_OBJECT_ID = "Object Id";

    /**
     * Categories are private and reach Google Analytics only as values of categoryMap.
     */
    private static final String CATEGORY_RECORD = "Record";
    private static final String CATEGORY_REGISTER = "Register";
    private static final String CATEGORY_PLAY = "Play";
    private static final String CATEGORY_SOCIAL = "Social";
    private static final String CATEGORY_RECORDINGS = "Recordings";
    private static final String CATEGORY_ADD = "Add";
    private static final String CATEGORY_ERROR = "Error";

    /**
     * Static state shared by every method; null until init runs, and mixpanel stays null if init
     * gets no token.
     */
    private static Tracker mAppTracker;
    private static HashMap<String, String> categoryMap;
    private static MixpanelAPI mixpanel;
    /**
     * Set by setUser and cleared by reset, so reset clears Mixpanel's identity only after a user
     * was set.
     */
    private static boolean userSignedIn = false;

    public static void init(Context context, int trackerId, String mixpanelToken) {
        // Activates Facebook app-event logging for the given context.
        AppEventsLogger.activateApp(context);

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        /* Enter tracking code from Google Analytics */
        mAppTracker = googleAnalytics.newTracker(trackerId);

        // Maps each action constant to its category. sendScreenActionEvent passes the looked-up
        // value, so an action absent from this map, such as ACTION_RECEIVED_NOTIFICATION, is sent
        // with a null category.
        categoryMap = new HashMap<>();
        categoryMap.put(Analytics.ACTION_CHOOSE_SONG, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_START_RECORDING, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_RESUME_RECORDING, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_PAUSE_RECORDING, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_SHOW_PREVIEW, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_SAVE_RECORDING, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_PROCESS, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_PROCESS_CANCEL, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_SHARE, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_SAVE_LOCAL, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_CHOOSE_PACK, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_DOWNLOAD_COMPLETE, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_BACK_TO_RECORD, Analytics.CATEGORY_RECORD);
        categoryMap.put(Analytics.ACTION_NAV_RECORD, Analytics.CATEGORY_RECORD);

        categoryMap.put(Analytics.ACTION_SIGNUP, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_SIGNUP_SUCCESS, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_LOGIN, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_LOGIN_SUCCESS, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_FB_LOGIN, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_FB_LOGIN_SUCCESS, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_GOOGLE_LOGIN, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_GOOGLE_LOGIN_SUCCESS, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_LOGOUT, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_EXIT, Analytics.CATEGORY_REGISTER);
        categoryMap.put(Analytics.ACTION_VIEW_TERMS, Analytics.CATEGORY_REGISTER);

        categoryMap.put(Analytics.ACTION_SEARCH, Analytics.CATEGORY_PLAY);
        categoryMap.put(Analytics.ACTION_PREVIEW_SONG, Analytics.CATEGORY_PLAY);
        categoryMap.put(Analytics.ACTION_PLAY, Analytics.CATEGORY_PLAY);

        categoryMap.put(Analytics.ACTION_ERROR, Analytics.CATEGORY_ERROR);
        categoryMap.put(Analytics.ACTION_EXCEPTION, Analytics.CATEGORY_ERROR);
        categoryMap.put(Analytics.ACTION_NO_CONNECTION, Analytics.CATEGORY_ERROR);

        categoryMap.put(Analytics.ACTION_LIKE, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_UNLIKE, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_COMMENT, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_FOLLOW, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_UNFOLLOW, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_RESHARE, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_UNSHARE, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_VIEW_COMMENTS, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_INVITE_FRIENDS, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.ACTION_RATE_DIALOG_DISMISSED, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.SHARE_AUTHENTICATION, Analytics.CATEGORY_SOCIAL);
        categoryMap.put(Analytics.STARTED_SOCIAL_AUTH, Analytics.CATEGORY_SOCIAL);

        categoryMap.put(Analytics.ACTION_DELETE_RECORDING, Analytics.CATEGORY_RECORDINGS);
        categoryMap.put(Analytics.ACTION_VIEW_HASHTAG, Analytics.CATEGORY_RECORDINGS);

        categoryMap.put(Analytics.ACTION_NEW_BEAT, Analytics.CATEGORY_ADD);
        categoryMap.put(Analytics.ACTION_SOUNDCLOUD_CONNECT, Analytics.CATEGORY_ADD);
        categoryMap.put(Analytics.ACTION_SOUNDCLOUD_CONNECT_SUCCESS, Analytics.CATEGORY_ADD);
        categoryMap.put(Analytics.ACTION_IMPORT_BEAT, Analytics.CATEGORY_ADD);

        // Without a token Mixpanel stays null and the null-guarded Mixpanel steps in the other
        // methods are skipped.
        if (mixpanelToken != null) {
            // Mixpanel Initialization
            mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            // reset acts only if setUser already marked a user signed in, so on the first init it
            // does nothing; a repeated init with a signed-in user clears that identity.
            reset();
        }

        // Chains to the handler that was installed before this call, which ExceptionReporter calls
        // after reporting; calling init twice would wrap the first custom handler as well.
        Thread.UncaughtExceptionHandler myHandler = new CustomExceptionHandler(
                mAppTracker, Thread.getDefaultUncaughtExceptionHandler(), context);

        // make it the default exception handler
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    /**
     * Registers key/value pairs as Mixpanel super properties, which Mixpanel adds to every later
     * tracked event. Params alternate a String key and a value, e.g. ("Screen", "Login"). An odd
     * count throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     * Does nothing when Mixpanel was not created.
     */
    public static void setGlobalProperties(Object... params) {
        if (mixpanel != null) {
            JSONObject properties;
            try {
                properties = new JSONObject();
                for (int i = 0; i < params.length; i += 2) {
                    properties.put((String) params[i], params[i + 1]);
                }
                mixpanel.registerSuperProperties(properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * New users are aliased to the id and returning users are identified by it, both as the
     * decimal string (42 becomes "42"). The profile is then identified with the same id, push
     * handling is started with the sender id, and name, email and id are stored. userSignedIn is
     * set so that reset will clear the identity. The whole method is skipped without Mixpanel.
     */
    public static void setUser(long userId, String username, String email, boolean newUser, String gcmSenderId) {
        if (mixpanel != null) {
            if (newUser) {
                mixpanel.alias(userId + "", null);
            } else {
                mixpanel.identify(userId + "");
            }
            MixpanelAPI.People people = mixpanel.getPeople();
            people.identify(userId + "");
            people.initPushHandling(gcmSenderId);
            setUserProperty(PROP_NAME, username);
            setUserProperty(PROP_EMAIL, email);
            setUserProperty(PARAM_ID, userId);
            userSignedIn = true;
        }
    }

    /**
     * Uses mixpanel without a null check, so it needs init to have been given a token.
     */
    public static void setUserProperty(String property, Object value) {
        mixpanel.getPeople().set(property, value);
    }

    /**
     * Clears Mixpanel's identity and the flag together; a second call, or a call before setUser,
     * does nothing.
     */
    public static void reset() {
        if (mixpanel != null && userSignedIn) {
            mixpanel.reset();
            userSignedIn = false;
        }
    }

    /**
     * Logs and sends nothing when init has not run.
     */
    public static void sendScreenViewEvent(String screenName) {
        if (mAppTracker == null) {
            DorviRaLog.e(DorviRaEngine.LOG_BASE, "Analytics not initialised, unable to send event");
        } else {
            // A null or empty name skips the Google Analytics hit, but the Screen super property
            // is still registered with that value.
            if (screenName != null && screenName.length() > 0) {
                mAppTracker.setScreenName(screenName);
                mAppTracker.send(new HitBuilders.AppViewBuilder().build());
            }
            Analytics.setGlobalProperties(PARAM_SCREEN, screenName);
        }
    }

    /**
     * Actions sent through bundleScreenActionEvent within the last five seconds, each with the
     * timer that will remove it.
     */
    private static HashMap<String, Timer> timers = new HashMap<>();

    /**
     * Throttles an action: the first call sends it and starts a 5000 ms timer, and later calls for
     * the same action return without sending until the timer removes the entry. For example,
     * "Like" at 0 s is sent, at 2 s it is dropped along with its params, and at 6 s it is sent
     * again. Different actions have independent windows.
     */
    public static synchronized void bundleScreenActionEvent(final String action, Object... params) {
        // The timer task runs on its own thread and takes the same lock, so the check, send and
        // put here cannot interleave with a removal.
        synchronized(timers) {
            if (timers.containsKey(action)) {
                // timer isn't finished yet so don't do anything
                return;
            }
            // no timer so send action and create the timer
            sendScreenActionEvent(action, params);
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (timers) {
                        // Removing the entry reopens the window; cancelling ends this Timer's
                        // thread, since each send creates a new Timer.
                        Timer deletedTimer = timers.remove(action);
                        deletedTimer.cancel();
                    }
                }
            }, 5000); // 5 seconds

            // The put comes after schedule but inside the lock, so the task's remove cannot run
            // before the entry exists.
            timers.put(action, t);
        }
    }

    /**
     * Sends the action to Google Analytics and, if present, to Mixpanel; params are key/value
     * pairs, e.g. ("Type", "net", "Message", "timeout").
     */
    public static void sendScreenActionEvent(String action, Object... params) {
        if (mAppTracker != null) {
            HitBuilders.EventBuilder builder =
                    new HitBuilders.EventBuilder()
                            .setCategory(categoryMap.get(action))
                            .setAction(action);
            if (params != null) {
                // The label joins only the values at odd indices with commas: the example above
                // gives "net,timeout", and an empty params array gives an empty label.
                String label = "";
                for (int i = 1; i < params.length; i+=2) {
                    label += (i > 1? "," : "") + params[i];
                }
                builder.setLabel(label);
            }
            mAppTracker.send(builder.build());
        } else {
            DorviRaLog.e(DorviRaEngine.LOG_BASE, "Analytics not initialised, unable to send event");
        }

        // Local copy of the static field, read once for the block below.
        MixpanelAPI mixpanel = Analytics.mixpanel;
        try {
            if (mixpanel != null) {
                JSONObject properties = new JSONObject();
                // Pairs become event properties under the same rules as setGlobalProperties: an
                // even count and String keys.
                for (int i = 0; i < params.length; i+=2) {
                    properties.put((String) params[i], params[i+1]);
                }
                mixpanel.track(action, properties);
                // Besides the event, some actions update the user profile: four are counted up by
                // 1, three are set to true, and received notifications record the current time.
                if (action.equals(ACTION_SAVE_RECORDING) || action.equals(ACTION_START_RECORDING) || action.equals(ACTION_PLAY) || action.equals(ACTION_SHARE)) {
                    mixpanel.getPeople().increment(action, 1.0);
                } else if (action.equals(SHARE_AUTHENTICATION) || action.equals(ACTION_INVITE_FRIENDS) || action.equals(ACTION_SIGNUP_SUCCESS)) {
                    mixpanel.getPeople().set(action, true);
                } else if (action.equals(ACTION_RECEIVED_NOTIFICATION)) {
                    mixpanel.getPeople().set(action, new Date());
                }
            }
        } catch (JSONException e) {
            // A failed put drops the whole Mixpanel event, since track is never reached.
            DorviRaLog.e(DorviRaEngine.LOG_BASE, "Unable to add properties to JSONObject");
        }
    }

    public static void sendError(String type, String message) {
        // Sent as the Error action, so Google Analytics gets category Error and the label
        // "type,message".
        Analytics.sendScreenActionEvent(ACTION_ERROR, PARAM_TYPE, type, PARAM_MESSAGE, message);
    }

    /**
     * Crash handler that records each uncaught exception as an Exception action through
     * sendScreenActionEvent before the Google Analytics reporter handles it.
     */
    private static class CustomExceptionHandler extends ExceptionReporter {

        private ExceptionParser exceptionParser;

        public CustomExceptionHandler(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
            super(tracker, originalHandler, context);
            exceptionParser = new StandardExceptionParser(context, new ArrayList<String>());
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // A null thread gives the parser a null thread name instead of throwing.
            final String threadName = t != null ? t.getName() : null;
            // Runs on the crashing thread before forwarding; Mixpanel receives the parsed
            // description under Message.
            Analytics.sendScreenActionEvent(ACTION_EXCEPTION, Analytics.PARAM_MESSAGE, exceptionParser.getDescription(threadName, e));

            super.uncaughtException(t, e); // forward exception to the GA library
        }

    }
}
