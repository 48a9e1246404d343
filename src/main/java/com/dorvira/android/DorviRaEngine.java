/*
 * Holds the one engine instance that the app builds with createEngine and then reaches through
 * engine(). The instance wraps a host-supplied DorviRaEngineListener and forwards most getters to
 * it or to its DorviRaAppInfo, so configuration, texts, intents, purchases and notifications all
 * come from the host. It also owns an event bus, a ServerRequestManager made on first use, shared
 * date formatters and a queue of recording uploads still in progress. An upload enters the queue
 * in uploadRecording and leaves it in tryUploadDetails. That call is reached from both
 * finishedUpload and uploadRecordingDetails, and it sends the details, deletes the local files and
 * drops the entry.
 */
package com.dorvira.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.dorvira.android.sharing.FacebookManager;
import com.dorvira.model.audio.base.PlaybackEngineBase;
import com.dorvira.model.audio.mix.MixRecordingEngine.UploadListener;
import com.dorvira.model.billing.Purchase;
import com.dorvira.model.data.notification.NotificationLayout;
import com.dorvira.model.data.notification.DorviRaNotification;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.io.ServerRequestManager;
import com.dorvira.model.io.UploadRecordingService;
import com.dorvira.model.io.UploadRecordingService.UploadedRecording;
import com.dorvira.model.media.audio.base.AudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine.AudioFormat;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class DorviRaEngine {

	public static final String DORVIRA_SDK_TAG = "DorviRa SDK";

	/**
	 * Each path nests under the one before, so LOCAL_DIR_COVERS is "/DorviRa/Songs/Covers".
	 */
	public static final String LOCAL_DIR_DORVIRA = "/DorviRa";
	public static final String LOCAL_DIR_TEMP_RECORDINGS = LOCAL_DIR_DORVIRA + "/TemporaryRecordings";
	public static final String LOCAL_DIR_SONGS = LOCAL_DIR_DORVIRA + "/Songs";
	public static final String LOCAL_DIR_COVERS = LOCAL_DIR_SONGS + "/Covers";
	public static final String LOCAL_DIR_LYRICS = LOCAL_DIR_SONGS + "/Lyrics";
	
	/**
	 * Relative endpoint path segments, each beginning with '/'.
	 */
	public static final String URL_DIR_GENRES = "/genres";
	public static final String URL_DIR_TRACKS = "/tracks";
	public static final String URL_DIR_INSTRUMENTS = "/instruments";
	public static final String URL_DIR_SIMILAR = "/similar";
	public static final String URL_DIR_COMMENTS = "/comments";
	public static final String URL_DIR_RESOLOS = "/resolos";
	public static final String URL_DIR_ARTISTS = "/artists";
	public static final String URL_DIR_SEARCH = "/search";
	public static final String URL_DIR_PACKS = "/packs";
	public static final String URL_DIR_MOBILE_DEVICES = "/mobile_devices";
	public static final String URL_DIR_FAVOURITES = "/favourites";
	public static final String URL_DIR_VOTES = "/votes";
	public static final String URL_DIR_RATINGS = "/ratings";
	public static final String URL_DIR_HASHTAGS = "/hashtags";
	public static final String URL_DIR_PLAYS = "/plays";
	public static final String URL_DIR_PURCHASES = "/purchases";
	public static final String URL_DIR_TERMS = "/terms-and-conditions";
	public static final String URL_DIR_CLASSICS = "/classics";
	public static final String URL_DIR_POPULAR = "/popular";
	public static final String URL_DIR_RECOMMENDED = "/recommended";
	public static final String URL_DIR_BATTLES = "/battles";
	public static final String URL_DIR_SESSIONS = "/sessions";
	public static final String URL_DIR_ABUSE_REPORTS = "/abuse_reports";
	public static final String URL_DIR_PASSWORD_RESETS = "/password_resets";
	public static final String URL_DIR_CARDS = "/cards";
	public static final String URL_DIR_RECORDINGS = "/recordings";
	public static final String URL_DIR_USERS = "/users";
	public static final String URL_DIR_AVATAR = "/images";
	public static final String URL_DIR_SHOWCASE = "/showcase";
	public static final String URL_DIR_SONGS = "/songs";
	public static final String URL_DIR_BATCH_REQUEST_PACKS = "/batch_requests/packs";
	public static final String URL_DIR_FOLLOWERS = "/followers";
	public static final String URL_DIR_FOLLOWING = "/following";
	
	public static final String TWITTER_REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	public static final String TWITTER_ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	public static final String TWITTER_AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	public static final String TWITTER_REST_BASE_URL = "https://api.twitter.com/1.1/";

	public static final boolean DEVELOPER_MODE = false;
	public static final boolean LOG_TO_SYSTEM_OUT = false;
	public static final boolean PRELOAD_VIDEOS = false;

	public static final int MAX_PROGRESS_INT = 100;
	public static final int ALL_GENRES_INDEX = 0;
	
	public static final String ACTION_UPDATE_NOTIFICATION = "com.dorvira.android.ACTION_UPDATE_NOTIFICATION";
	public static final String PARAM_FROM_NOTIFICATION = "com.dorvira.android.PARAM_FROM_NOTIFICATION";
	public static final String ACTION_UPLOAD_FINISHED = "com.dorvira.android.ACTION_UPLOAD_FINISHED";
	public static final String ACTION_UPLOAD_PROCESSED = "com.dorvira.android.ACTION_UPLOAD_PROCESSED";

	/**
	 * Bit flags, one power of two each, so areas combine with | and are tested with &. For
	 * example, LOG_AREAS is 1|4|32|64 = 101; 101 & LOG_IO gives 4, which is nonzero, while 101 &
	 * LOG_DATA gives 0.
	 */
	public static final int LOG_NONE 		= 		0;
	public static final int LOG_MEDIA 		= 		1;
	public static final int LOG_BILLING		=		2;
	public static final int LOG_IO			=		4;
	public static final int LOG_DATA 		= 		8;
	public static final int LOG_DATABASE 	= 		16;
	public static final int LOG_FSM 		=		32;
	public static final int LOG_PLAYBACK 	= 		64;
	public static final int LOG_RECORD		=		128;
	public static final int LOG_PREVIEW	 	=		256;
	public static final int LOG_SHARING 	= 		512;
	public static final int LOG_GCM 		= 		1024;
	public static final int LOG_BASE 		= 		2048;
	/**
	 * Same value as LOG_BASE, the highest flag defined here.
	 */
	public static final int LOG_LAST 		= 		2048;

	public static final int LOG_AREAS		=		LOG_MEDIA | LOG_IO | LOG_FSM | LOG_PLAYBACK;

    /**
     * Set only by createEngine, and replaced on each call to it; engine() throws until the first
     * call.
     */
    private static DorviRaEngine mInstance;
    /**
     * Built on the first serverRequestManager() call and reused after that.
     */
    private ServerRequestManager mServerRequestManager;
    /**
     * One Otto bus per engine instance, returned by eventBus().
     */
    private Bus mBus = new Bus("Event Bus");
    /**
     * Listeners whose upload has not yet gone through tryUploadDetails. Every access in this class
     * holds this list's lock.
     */
    private ArrayList<UploadListener> mUploadQueue;
   
	private final DorviRaEngineListener mEngineListener;
	
	/**
	 * Private so that instances come only from createEngine. If the host has no context this
	 * throws, and because mInstance is assigned after construction, the previous engine stays in
	 * place.
	 */
	private DorviRaEngine(DorviRaEngineListener application) {
		mEngineListener = application;
		if (application.getContext() == null) {
			throw new RuntimeException("No context!");
		}
		mUploadQueue = new ArrayList<UploadListener>();
	}
	
	public static DorviRaEngine engine() {
		if (mInstance == null) {
			throw new IllegalStateException ("Engine has not been initialised");
		}
		return mInstance;
	}
	
	/**
	 * The audio engine is built from the host's chosen DorviRaAudioEngine. mTimeFormat takes the
	 * device's default zone as it is at this call, while mDateFormat stays on UTC from the static
	 * block.
	 */
	public static DorviRaEngine createEngine(DorviRaEngineListener application) {
		mInstance = new DorviRaEngine(application);
		AudioEngine.createAudioEngine(application.appInfo().getAudioEngine());
		mTimeFormat.setTimeZone(TimeZone.getDefault());
		return mInstance;
	}
	
	public ServerRequestManager serverRequestManager() {
		if (mServerRequestManager == null) {
			mServerRequestManager = new ServerRequestManager();
		}
		return mServerRequestManager;
	}
	
	public Bus eventBus() {
		return mBus;
	}

	/**
	 * These formatters are static and shared. SimpleDateFormat keeps parse state, and the requests
	 * parse their answers on several threads at once, so each use holds its formatter's lock. The
	 * 'Z' in mDateFormat is a literal character, not a zone field.
	 */
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
	private static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");

	static {
		// The pattern's Z is a literal character, so the UTC zone must come from here; otherwise
		// server timestamps would be parsed and written in the device zone.
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public String formatDateSimple(Date date) {
		synchronized (mSimpleDateFormat) { return mSimpleDateFormat.format(date); }
	}

	public String formatDate(Date date) {
		synchronized (mDateFormat) { return mDateFormat.format(date); }
	}

	/**
	 * The long is boxed, and DateFormat treats a Number as epoch milliseconds; the output is
	 * wall-clock time in the zone set by createEngine.
	 */
	public String formatTime(long time) {
		synchronized (mTimeFormat) { return mTimeFormat.format(time); }
	}

	/**
	 * Returns null when the text does not match the pattern, after printing the stack trace, so
	 * callers must check for null.
	 */
	public Date parseDate(String date) {
		Date result = null;
		try {
			synchronized (mDateFormat) { result = mDateFormat.parse(date); }
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Queues the listener, then binds UploadRecordingService using the listener itself as the
	 * ServiceConnection. BIND_AUTO_CREATE creates the service if it is not already running.
	 * isUploading turns true as soon as the listener is queued.
	 */
	public void uploadRecording(UploadListener listener) {
		synchronized(mUploadQueue) {
			mUploadQueue.add(listener);
		}
        engine().context().bindService(new Intent(engine().context(), UploadRecordingService.class), listener, Context.BIND_AUTO_CREATE);
    }

	/**
	 * Prints errors to the stack trace and ignores both items and completion.
	 */
	public Subscriber<? super UploadedRecording> uploadSubscriber() {
		return new Subscriber<UploadRecordingService.UploadedRecording>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}

			@Override
			public void onNext(UploadedRecording uploadedRecording) {
			}
		};
	};

	/**
	 * True from uploadRecording until tryUploadDetails removes the last queued listener.
	 */
	public boolean isUploading() {
		synchronized(mUploadQueue) { return mUploadQueue.size() > 0; }
	}

	/**
	 * Tells the listener that the file transfer ended, then tries the details step.
	 */
	public void finishedUpload(UploadListener listener) {
    	listener.finishedUpload();
    	tryUploadDetails(listener);
	}

	/**
	 * Matches queued uploads by exact filename, and every match gets the same flags. If the upload
	 * has already left the queue, nothing matches and the call has no effect. tryUploadDetails
	 * takes the same lock again inside this block, which Java's reentrant monitors allow.
	 */
	public void uploadRecordingDetails(String recording, boolean isPublic, boolean postFacebook, boolean postTwitter) {
		synchronized(mUploadQueue) {
			// iterate over a copy, tryUploadDetails may remove the listener from the queue
			for (UploadListener up : new ArrayList<UploadListener>(mUploadQueue)) {
				if (up.recordingFilename().equals(recording)) {
					up.setDetails(isPublic, postFacebook, postTwitter);
					tryUploadDetails(up);
				}
			}
		}
    }
    
    /**
     * Reached from both finishedUpload and uploadRecordingDetails, so whichever call finds
     * canUploadDetails true sends the details. If it returns false, nothing happens and the
     * listener stays queued.
     */
    public void tryUploadDetails(UploadListener listener) {
    	if (listener.canUploadDetails()) {
    		listener.sendDetails();
			String recording = listener.recordingFilename();
			// The filename must contain a '/' and, after it, a '.'. For example,
			// "/sd/DorviRa/TemporaryRecordings/take1.wav" gives folder
			// "/sd/DorviRa/TemporaryRecordings" and prefix "take1". Without those characters,
			// substring throws.
			String folder = recording.substring(0, recording.lastIndexOf("/"));
			String prefix = recording.substring(recording.lastIndexOf("/") + 1, recording.lastIndexOf("."));
			// Removes every file with that base name, such as take1.wav and take1.mp4, before the
			// entry leaves the queue.
			deleteFilesWithPrefix(folder, prefix);
			synchronized(mUploadQueue) {
				mUploadQueue.remove(listener);
			}
		}
    }
    
    /**
     * The prefix is matched literally and must be followed by a '.', so "take1" matches
     * "take1.wav" but not "take10.wav". folder must be an
     * existing directory, because listFiles returns null otherwise and the loop then throws
     * NullPointerException.
     */
    private void deleteFilesWithPrefix(String folder, final String prefix) {
    	File dir = new File(folder);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix + ".");
            }
        };
        File[] files = dir.listFiles(filter);
        for (File file : files) {
        	 // A failed delete is only reported on stderr, and the loop continues with the
        	 // remaining files.
        	 if (! file.delete()) {
                 // Deletion failed
        		 System.err.println("Can't remove " + file.getAbsolutePath());
             }
        }
	}
    
	/**
	 * This getter and the similar ones below call appInfo() on every use instead of caching the
	 * value.
	 */
	public int appIcon() {
		return mEngineListener.appInfo().getAppIcon();
	}

	public String twitterScheme() {
		return mEngineListener.appInfo().getTwitterScheme();
	}

	public String twitterCallback() {
		return mEngineListener.appInfo().getTwitterCallback();
	}

	public String appName() {
		return mEngineListener.appInfo().getAppName();
	}

	public String appSubname() {
		return mEngineListener.appInfo().getAppSubname();
	}

	public String instrumentType() {
		return mEngineListener.appInfo().getInstrumentType();
	}

	public long instrumentId() {
		return mEngineListener.appInfo().getInstrumentId();
	}

	public String appVersion() {
		return mEngineListener.appInfo().getVersion();
	}
	
	public int appVersionCode() {
		return mEngineListener.appInfo().getVersionCode();
	}

	public int logAreas() {
		return mEngineListener.appInfo().getLogAreas();
	}

	public int logLevel() {
		return mEngineListener.appInfo().getLogLevels();
	}

	public int itemsPerPage() {
		return mEngineListener.appInfo().getItemsPerPage();
	}

	public int desiredVideoQuality() {
		return mEngineListener.appInfo().getDesiredVideoQuality();
	}

	public AudioFormat desiredVideoRecordingFormat() {
		return mEngineListener.appInfo().getDesiredVideoRecordingFormat();
	}

	public AudioFormat desiredAudioRecordingFormat() {
		return mEngineListener.appInfo().getDesiredAudioRecordingFormat();
	}

	public String twitterConsumerKey() {
		return mEngineListener.appInfo().getTwitterConsumerKey();
	}

	public String twitterSecretKey() {
		return mEngineListener.appInfo().getTwitterSecretKey();
	}

	public String getSoundCloudId() {
		return mEngineListener.appInfo().getSoundCloudId();
	}

	public String getSoundCloudSecret() {
		return mEngineListener.appInfo().getSoundCloudSecret();
	}

	public String getSoundCloudScheme() {
		return mEngineListener.appInfo().getSoundCloudScheme();
	}

	public String getSoundCloudCallback() {
		return mEngineListener.appInfo().getSoundCloudCallback();
	}

	public String youtubeId() {
		return mEngineListener.appInfo().getYoutubeId();
	}

	public String gCMSenderId() {
		return mEngineListener.appInfo().getGCMSenderId();
	}

	public String googleAPIsKey() {
		return mEngineListener.appInfo().getGoogleAPIsKey();
	}

	public String inAppBillingKey() {
		return mEngineListener.appInfo().getInAppBillingKey();
	}

	public boolean perTrackBilling() {
		return mEngineListener.appInfo().getPerTrackBilling();
	}

	public boolean addBeatEnabled() {
		return mEngineListener.appInfo().getAddBeatEnabled();
	}

	public String purchaseString() {
		return mEngineListener.appInfo().getPurchaseString();
	}

	public String mixpanelKey() {
		return mEngineListener.appInfo().getMixpanelKey();
	}

	public String termsUrl() {
		return mEngineListener.appInfo().getTermsUrl();
	}

	public DorviRaAudioEngine audioEngine() {
		return mEngineListener.appInfo().getAudioEngine();
	}

	public String dorviRaAPIURL() {
		return mEngineListener.appInfo().getAPIURL();
	}

	public String dorviRaMediaURL() {
		return mEngineListener.appInfo().getMediaURL();
	}

	/**
	 * Drops the last path segment of the API URL and appends "/feed". For example, "a/api/v1"
	 * becomes "a/api/feed". If the URL ends in '/', only that slash is matched, so "a/api/"
	 * becomes "a/api/feed". A URL with no '/' makes substring throw.
	 */
	public String dorviRaFeedURL() {
		String url = dorviRaAPIURL();
		return url.substring(0, url.lastIndexOf('/')) + "/feed";
	}

	/**
	 * Same derivation as dorviRaFeedURL, ending in "/activity".
	 */
	public String dorviRaActivityURL() {
		String url = dorviRaAPIURL();
		return url.substring(0, url.lastIndexOf('/')) + "/activity";
	}

	public String dorviRaAPIKey() {
		return mEngineListener.appInfo().getAPIKey();
	}

	public int dorviRaAPIVersion() {
		return mEngineListener.appInfo().getAPIVersion();
	}

	/**
	 * Picks the field name for the configured API version. When the version equals API_VERSION_3
	 * it returns v3; every other version gets v1. It needs createEngine to have run, because it
	 * goes through engine().
	 */
	public static String getJSONKey(String v1, String v3) {
		return engine().dorviRaAPIVersion() == ServerRequestManager.API_VERSION_3 ? v3 : v1;
	}

	/**
	 * Observer for streams whose items don't matter: it logs only an error's message under
	 * LOG_BASE and ignores items and completion.
	 */
	public static Observer<? super Object> errorCatcher() {
		return new Observer<Object>() {
			@Override
			public void onCompleted() {}

			@Override
			public void onError(Throwable throwable) {
				DorviRaLog.e(LOG_BASE, throwable.getMessage());
			}

			@Override
			public void onNext(Object o) {}
		};
	}

	public String amazonS3BucketName() {
		return mEngineListener.appInfo().amazonS3BucketName();
	}

	public String amazonS3Key() {
		return mEngineListener.appInfo().amazonS3Key();
	}

	public FacebookManager facebookManager() {
		return mEngineListener.getFacebookManager();
	}

	public SharedPreferences appPreferences() {
		return mEngineListener.appInfo().getAppPreferences();
	}

	public SharedPreferences loginPreferences() {
		return mEngineListener.appInfo().getLoginPreferences();
	}

	public String noConnectivityText() {
		return mEngineListener.appInfo().getNoConnectivityText();
	}

	public boolean allTracksAreFree() {
		return mEngineListener.appInfo().getAllTracksAreFree();
	}

	public Context context() {
		return mEngineListener.getContext();
	}
	public Intent getIntentForMainActivity() {
		return mEngineListener.getIntentForMainActivity();
	}

	public Intent getIntentForRecordingNotificationActivity(Recording recording) {
		return mEngineListener.getIntentForRecordingNotificationActivity(recording);
	}

	public Intent getIntentForUploadRecordingNotificationActivity() {
		return mEngineListener.getIntentForUploadRecordingNotificationActivity();
	}

	public Intent getIntentForUpdatesAvailableNotificationActivity() {
		return mEngineListener.getIntentForUpdatesAvailableNotificationActivity();
	}

	public Intent getIntentForFollowNotificationActivity(User user) {
		return mEngineListener.getIntentForFollowNotificationActivity(user);
	}

	public Observable<Track> purchase(Activity activity, Track track, Purchase purchase) throws BadLoginException {
		return mEngineListener.purchase(activity, track, purchase);
	}

	public void handleNotification(DorviRaNotification notification) {
		mEngineListener.handleNotification(notification);
	}

	public void setPlayer(PlaybackEngineBase player) {
		mEngineListener.setPlayer(player);
	}

	public String uploadedRecordingText() {
		return mEngineListener.appInfo().getUploadedRecordingText();
	}

	public Intent getIntentForDefaultNotificationActivity() {
		return mEngineListener.getIntentForDefaultNotificationActivity();
	}

	public String uploadingRecordingErrorText() {
		return mEngineListener.appInfo().getUploadingRecordingErrorText();
	}

	public NotificationLayout notificationLayout() {
		return mEngineListener.appInfo().getNotificationLayout();
	}

	public String buttonLabelRecordText() {
		return mEngineListener.appInfo().getButtonLabelRecordText();
	}

	public String buttonLabelFreeText() {
		return mEngineListener.appInfo().getButtonLabelFreeText();
	}

	public String uploadingText() {
		return mEngineListener.appInfo().getUploadingText();
	}

	public String startingUploadText() {
		return mEngineListener.appInfo().getStartingUploadText();
	}

	public String commentAbuseReportedMessage() {
		return mEngineListener.appInfo().getCommentAbuseReportedMessage();
	}

	public String commentDeletedMessage() {
		return mEngineListener.appInfo().getCommentDeletedMessage();
	}

	/**
	 * Checks only the Wi-Fi network, so a device that is online through mobile data alone gets
	 * false.
	 */
	public boolean isWifiConnected(){
		ConnectivityManager connManager = (ConnectivityManager) mEngineListener.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo.isConnected();
	}

	/**
	 * Works out the device's natural orientation from the current rotation and the screen's shape,
	 * then maps the rotation onto an ActivityInfo orientation constant.
	 */
	public int getScreenOrientation(Activity activity){
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) && width > height) {
			// The device is naturally portrait when it is tall at 0 or 180 degrees, or wide at 90
			// or 270 degrees. For example, a phone turned to ROTATION_90 is wide, so it lands here
			// and gets LANDSCAPE.
			switch(rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			// Naturally landscape or square devices land here. For example, a tablet at ROTATION_0
			// that is wide fails both tests above and gets LANDSCAPE, and at ROTATION_90 it gets
			// PORTRAIT. A square screen always lands here, because neither strict comparison
			// holds.
			switch(rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * Callbacks the host application supplies to createEngine. The engine keeps the object for its
	 * whole life, and getContext must be non-null when the engine is constructed.
	 */
	public interface DorviRaEngineListener {
		DorviRaAppInfo appInfo();
		FacebookManager getFacebookManager();
		Context getContext();
		Intent getIntentForMainActivity();
		Intent getIntentForRecordingNotificationActivity(Recording recording);
		Intent getIntentForDefaultNotificationActivity();
		Intent getIntentForUploadRecordingNotificationActivity();
		Intent getIntentForUpdatesAvailableNotificationActivity();
		Intent getIntentForFollowNotificationActivity(User user);
		Observable<Track> purchase(Activity activity, Track track, Purchase purchase) throws BadLoginException;
		void handleNotification(DorviRaNotification notification);
		void setPlayer(PlaybackEngineBase player);
	}

	/**
	 * Host-supplied settings and texts; DorviRaEngine forwards its configuration getters to
	 * these.
	 */
	public interface DorviRaAppInfo {
		int getAppIcon();
		int getDefaultImage();
		String getTwitterScheme();
		String getTwitterCallback();
		String getAppName();
		String getAppSubname();
		String getInstrumentType();
		long getInstrumentId();
		String getVersion();
		int getVersionCode();
		int getLogAreas();
		int getLogLevels();
		int getItemsPerPage();
		int getDesiredVideoQuality();
		AudioFormat getDesiredVideoRecordingFormat();
		AudioFormat getDesiredAudioRecordingFormat();
		String getTwitterConsumerKey();
		String getTwitterSecretKey();
		String getSoundCloudId();
		String getSoundCloudSecret();
		String getSoundCloudScheme();
		String getSoundCloudCallback();
		String getYoutubeId();
		String getGCMSenderId();
		String getGoogleAPIsKey();
		String getInAppBillingKey();
		boolean getPerTrackBilling();
		boolean getAddBeatEnabled();
		String getPurchaseString();
		String getMixpanelKey();
		String getTermsUrl();
		DorviRaAudioEngine getAudioEngine();
		String getAPIURL();
		String getMediaURL();
		String getAPIKey();
		int getAPIVersion();
		String amazonS3BucketName();
		String amazonS3Key();
		SharedPreferences getAppPreferences();
		SharedPreferences getLoginPreferences();
		boolean getAllTracksAreFree();
		String getNoConnectivityText();
		String getUploadedRecordingText();
		String getUploadingRecordingErrorText();
		NotificationLayout getNotificationLayout();
		String getButtonLabelRecordText();
		String getButtonLabelFreeText();
		String getUploadingText();
		String getStartingUploadText();
		String getCommentAbuseReportedMessage();
		String getCommentDeletedMessage();
	}
}
