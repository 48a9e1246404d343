package com.dorvira.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Gets a GCM registration id, registers it with the DorviRa server, and caches it in shared
 * preferences together with the app version code.
 */
public class GCMClient {

    private static final String PROPERTY_REG_ID = "registration_id";        // key for SharedPreferences to store regId
    private static final String PROPERTY_APP_VERSION = "appVersion";        // key for SharedPreferences to store appVersion
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Request code passed to the Play Services error dialog. The dialog's result comes back to the
     * activity with this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GoogleCloudMessaging mGCM;
    private String mRegId;

    /**
     * called to initialize the GCM client.
     * will register to GCM if not already registered.
     * @param activity  Android activity in which to register (do not pass null)
     */
    public GCMClient(Activity activity) {

        // check for Google Play Services?
        if (checkPlayServices(activity) == false) {
            // Without Play Services the constructor returns early, leaving mGCM and mRegId null.
            return;
        }

        // instantiate a GCM instance
        mGCM = GoogleCloudMessaging.getInstance(activity);

        // have regid?
        mRegId = getRegistrationId();
        // An empty id means none is stored or the app version changed. The user is logged out
        // first, then registration runs on the io scheduler because GoogleCloudMessaging.register
        // blocks on the network.
        if (mRegId.isEmpty() == true) {

            // log out of the app
            UserManager.setUserLoggedOut();

            // register with gcm and we're done
            GCMClient.this.registerWithGCM()
                    // Run on a background thread
                    .subscribeOn(Schedulers.io())
                    // act...
                    .subscribe(DorviRaEngine.errorCatcher());
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     * returns true if the device has the Google Play Services APK.
     *
     * @param activity   Android activity in which to register (do not pass null)
     * @return true if the device has the Google Play Services APK.
     */
    private boolean checkPlayServices(Activity activity) {

        // has the Google Play Services APK?
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Only SUCCESS counts as available.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        // user can fix this?
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            /* PlayServices Error */
            GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            /* Any Other Error */
            DorviRaLog.v(2, "This device is not supported.");

            // we're done here
            activity.finish();
        }

        // False in both cases: after showing the recoverable-error dialog, or after finishing the
        // activity.
        return false;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     *
     * If result is empty, the registration ID is not found.
     *
     * Also unregisters the device from the server if 
     * the app's version code has changed.
     */
    private static String getRegistrationId() {

        // retrieve the registration id
        final SharedPreferences prefs = getGCMPreferences();
        // The "" default makes a missing key and a stored empty id look the same.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty() == true) {
            DorviRaLog.v(2, "Registration not found.");
            return "";
        }

        // check if app was updated since last time the registration id was stored
        final int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // The MIN_VALUE default never equals a real version code, so an id stored without a
        // version is treated as stale.
        final int currentVersion = DorviRaEngine.engine().appVersionCode();

        // versions dont match?
        if (registeredVersion != currentVersion) {
            DorviRaLog.v(2, "App appVersion changed.");

            // unregister this device from the server
            GCMClient.unregisterWithDorviRa(registrationId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(DorviRaEngine.errorCatcher());
            // An empty result makes the caller register again.
            return "";
        }

        // return this regid
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences() {
        return DorviRaEngine.engine().context()
                             .getSharedPreferences(DorviRaEngine.engine().appName(), Context.MODE_PRIVATE);
    }

    /**
     * Stores the registration ID and the app appVersion code in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private static void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = DorviRaEngine.engine().appVersionCode();
        DorviRaLog.v(2, "Saving regId on app appVersion " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously. Here it runs on the background thread of the registration
        // chain.
        editor.commit();
    }

    /**
     * Register the application with the GCM servers asynchronously.
     *
     * Stores the registration ID and the app appVersion code in the shared preferences.
     */
    private Observable<String> registerWithGCM() {
        // Nothing happens until subscribed, and each subscription calls GCM register again.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(@NotNull Subscriber<? super String> subscriber) {
                try {

                    // do we need a new GCM object?
                    if (mGCM == null) {
                        // instantiate a GCM instance
                        mGCM = GoogleCloudMessaging.getInstance(DorviRaEngine.engine().context());
                    }

                    // get a regId from GCM
                    mRegId = mGCM.register(DorviRaEngine.engine().gCMSenderId());

                    // register this device with our server
                    GCMClient.this.registerWithDorviRa(mRegId)
                            // then...
                            .doOnCompleted(new Action0() {
                                // The id is stored only after the server call completes, so a
                                // failed server registration leaves nothing cached and the next
                                // start registers again.
                                @Override
                                public void call() {
                                    // store the registration id
                                    storeRegistrationId(mRegId);
                                }
                            })
                                    // call subscriber's onComplete/onError...
                            .subscribe(subscriber);

                } catch (IOException ex) {
                    // Only IOException from GCM register is caught here. Errors from the server
                    // call reach the subscriber through subscribe(subscriber). A subscriber that
                    // has already unsubscribed gets nothing.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(ex);
                    }
                }
            }
        });
    }

    /**
     * Registers the application with the server.
     *
     * @param registrationId    GCM reg id to be registered
     */
    private Observable<String> registerWithDorviRa(String registrationId) {

        // register the device to the server
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/mobile_devices";
        RequestParams requestParams = new RequestParams();

        // add the platform attributes
        requestParams.add("mobile_platform[manufacturer]", Build.MANUFACTURER);
        // Spaces are removed from the model name, so "Pixel 3" is sent as "Pixel3".
        requestParams.add("mobile_platform[model]", Build.MODEL.replace(" ", ""));
        requestParams.add("mobile_platform[os]", "Android");
        // This "appVersion" parameter carries the OS release string, not the app version code.
        String strVersion = Build.VERSION.RELEASE;
        requestParams.add("mobile_platform[appVersion]", strVersion);

        // add the registration id
        requestParams.add("mobile_device[registration_id]", registrationId);

        // attempt to register with pure solo api
        Observable<ServerResponse> response = DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, requestParams);
        // The server response body is discarded; only a fixed message is emitted.
        return response.map(new Func1<ServerResponse, String>() {
            @Override
            public String call(ServerResponse response) {
                return "Registered the device to the server";
            }
        });
    }

    /**
     * Unregisters the application with the server.
     */
    private static Observable<String> unregisterWithDorviRa(String registrationId) {

        // unregister the device with the server
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/mobile_devices/" + registrationId;
        // PUT with no body params to the device's own URL.
        Observable<ServerResponse> response = DorviRaEngine.engine().serverRequestManager().executeAPIPut(urlString, null);
        return response.map(new Func1<ServerResponse, String>() {
            @Override
            public String call(ServerResponse response) {
                return "Unregistered the device from the server";
            }
        });
    }

    /**
     * UpdateDeviceForUser
     * @param user a {@link User}
     * @return an {@link Observable}
     */
    public static Observable<String> updateDeviceForUser(final User user) {

        // update the user device url string (add the regId)
        String registrationId = GCMClient.getRegistrationId();
        if (registrationId.isEmpty()) {
            return Observable.<String>error(new IllegalStateException("Device is not registered"));
        }
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/mobile_devices/" + registrationId;

        // add body params
        RequestParams nameValuePairs = new RequestParams("user_token", user.token());

        // make the call
        Observable<ServerResponse> response = DorviRaEngine.engine().serverRequestManager().executeAPIPut(urlString, nameValuePairs);
        // The id above comes from getRegistrationId, which returns "" when no id is stored or the
        // version changed. In that case an error is returned and no request is made.
        return response.map(new Func1<ServerResponse, String>() {
            @Override
            public String call(ServerResponse response) {
                return String.format("Updated the device for user %s", user.name());
            }
        });
    }
}
