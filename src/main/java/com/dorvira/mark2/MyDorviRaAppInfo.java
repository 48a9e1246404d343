/*
 * Supplies the engine with this app's configuration: preference stores, service keys and
 * endpoints, resource ids for the UI, recording formats, feature flags and log settings. Thirty
 * getters read strings or integers from the application's resources through the private getString
 * and getResources helpers, and the rest return values fixed in code. Nothing is cached: each call
 * re-reads its resource or builds a new object. Every resource-backed getter therefore needs
 * MyApplication.getInstance() to be set whenever the engine calls it, not just once.
 */
package com.dorvira.mark2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.CamcorderProfile;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.audio.base.AndroidAudioEngine;
import com.dorvira.model.data.notification.NotificationLayout;
import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;

public class MyDorviRaAppInfo implements DorviRaEngine.DorviRaAppInfo {


    private ApplicationSettings mApplicationSettings;

    @Override
    public SharedPreferences getAppPreferences() {
        // Android hands back the same SharedPreferences object for the same name within a process,
        // so every caller of this method sees the others' edits.
        return MyApplication.getInstance()
                .getSharedPreferences(
                        getString(R.string.preferences_name),
                        Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences getLoginPreferences() {
        // Login data goes to a second store whose name is the main store's name plus "_login", so
        // a name of "app" gives "app_login", and clearing one store leaves the other intact.
        return MyApplication.getInstance()
                .getSharedPreferences(
                        getString(R.string.preferences_name) + "_login",
                        Context.MODE_PRIVATE);
    }

    @Override
    public DorviRaAudioEngine getAudioEngine() {
        // A new engine object is built on every call, so a caller that needs one shared instance
        // must keep the first result.
        return new AndroidAudioEngine(); // todo: move this crap somewhere else...
    }

    @Override
    public String getTwitterScheme() {
        return getString(R.string.twitter_scheme);
    }

    @Override
    public String getTwitterCallback() {
        return getString(R.string.twitter_callback);
    }

    @Override
    public String getInstrumentType() {
        return getString(R.string.instrument_string);
    }

    @Override
    public long getInstrumentId() {
        // getInteger yields an int, which is widened here to the long the interface asks for.
        return getResources().getInteger(R.integer.instrument_id);
    }

    @Override
    public String getVersion() {
        // The version string is a literal rather than being read from the installed package, so it
        // changes only when this line is edited.
        return "4.0.49";
    }

    @Override
    public int getVersionCode() {
        return 0;
    }

    @Override
    public int getAppIcon() {
        // This is a drawable resource id, not an image, and the caller resolves it against its own
        // resources.
        return R.drawable.fab_white;
    }

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public String getAppSubname() {
        return "Android";
    }

    @Override
    public int getItemsPerPage() {
        return 10;
    }

    @Override
    public String getAPIKey() {
        return getString(R.string.api_partner_key);
    }

    @Override
    public String getAPIURL() {
        return getString(R.string.api_url);
    }

    @Override
    public String getMediaURL() {
        return getString(R.string.media_url);
    }

    @Override
    public String getTwitterConsumerKey() {
        return getString(R.string.twitter_consumer_key);
    }

    @Override
    public String getTwitterSecretKey() {
        return getString(R.string.twitter_secret_key);
    }

    @Override
    public String getSoundCloudId() {
        return getString(R.string.soundcloud_client_id);
    }

    @Override
    public String getSoundCloudSecret() {
        return getString(R.string.soundcloud_client_secret);
    }

    @Override
    public String getSoundCloudScheme() {
        return getString(R.string.soundcloud_scheme);
    }

    @Override
    public String getSoundCloudCallback() {
        return getString(R.string.soundcloud_callback);
    }

    @Override
    public String getYoutubeId() {
        return getString(R.string.youtube_id);
    }

    @Override
    public String getGCMSenderId() {
        return getString(R.string.gcm_sender_id);
    }

    @Override
    public String getGoogleAPIsKey() {
        return getString(R.string.google_apis_key);
    }

    @Override
    public int getAPIVersion() {
        // The API version comes from an integer resource, so it can differ between resource
        // configurations without a code change.
        return getResources().getInteger(R.integer.api_version);
    }

    @Override
    public String getInAppBillingKey() {
        return getString(R.string.in_app_billing_key);
    }

    @Override
    public int getDefaultImage() {
        return R.drawable.default_image;
    }

    @Override
    public String getButtonLabelRecordText() {
        // These three labels are empty strings, not null, so a caller that shows them displays no
        // text.
        return "";
    }

    @Override
    public String getButtonLabelFreeText() {
        return "";
    }

    @Override
    public String getNoConnectivityText() {
        return "";
    }

    @Override
    public String amazonS3BucketName() {
        return getString(R.string.amazon_s3_bucket_name);
    }

    @Override
    public String amazonS3Key() {
        return getString(R.string.amazon_s3_key);
    }

    @Override
    public String getMixpanelKey() {
        return getString(R.string.mixpanel_token);
    }

    @Override
    public String getTermsUrl() {
        return getString(R.string.terms_url);
    }

    @Override
    public int getDesiredVideoQuality() {
        // Video is requested at the 480p CamcorderProfile quality level.
        return CamcorderProfile.QUALITY_480P;
    }

    @Override
    public DorviRaAudioEngine.AudioFormat getDesiredAudioRecordingFormat() {
        // Both recording formats come from static fields on ApplicationSettings, so the engine and
        // any other reader of those fields stay in step.
        return ApplicationSettings.AUDIO_RECORDING_FORMAT; //todo: maybe move this to the audio engine or something
    }

    @Override
    public DorviRaAudioEngine.AudioFormat getDesiredVideoRecordingFormat() {
        return ApplicationSettings.VIDEO_RECORDING_FORMAT; //todo: maybe move this to the audio engine or something
    }

    @Override
    public String getPurchaseString() {
        return getString(R.string.purchase_string);
    }

    @Override
    public String getUploadingText() {
        return getString(R.string.label_uploading);
    }

    @Override
    public String getStartingUploadText() {
        return getString(R.string.starting_upload);
    }

    @Override
    public String getUploadingRecordingErrorText() {
        return getString(R.string.notification_message_recording_upload_error);
    }

    @Override
    public String getUploadedRecordingText() {
        return getString(R.string.notification_message_recording_uploaded);
    }

    @Override
    public String getCommentAbuseReportedMessage() {
        // These two messages return null rather than an empty string like the labels above, so
        // callers must handle null here.
        return null;
    }

    @Override
    public String getCommentDeletedMessage() {
        return null;
    }

    @Override
    public NotificationLayout getNotificationLayout() {
        // Each call builds a new anonymous NotificationLayout that tells the engine which layout
        // to inflate and which view ids to fill. The three ids returned must name views inside
        // R.layout.notification.
        return new NotificationLayout() {
            @Override
            public int layoutId() {
                return R.layout.notification;
            }

            @Override
            public int statusText() {
                return  R.id.status_text;
            }

            @Override
            public int statusProgress() {
                return R.id.status_progress;
            }

            @Override
            public int statusIcon() {
                return R.id.status_icon;
            }
        };
    }

    /**
     * These three flags are fixed in code and cannot be changed through resources.
     */
    @Override
    public boolean getPerTrackBilling() {
        return false;
    }

    @Override
    public boolean getAddBeatEnabled() {
        return true;
    }

    @Override
    public boolean getAllTracksAreFree() {
        return false;
    }

    @Override
    public int getLogAreas() {
        return 0;
    }

    @Override
    public int getLogLevels() {
        return DorviRaLog.LOG_LEVEL_VERBOSE;
    }

    /**
     * Strings are resolved through the application singleton, so this class holds no Context of
     * its own.
     */
    private String getString(int resId){
        return MyApplication.getInstance().getString(resId);
    }

    private Resources getResources(){
        return MyApplication.getInstance().getResources();
    }
}
