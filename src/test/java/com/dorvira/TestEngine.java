package com.dorvira;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.sharing.FacebookManager;
import com.dorvira.mark2.R;
import com.dorvira.model.audio.base.PlaybackEngineBase;
import com.dorvira.model.billing.Purchase;
import com.dorvira.model.data.notification.DorviRaNotification;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.User;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import rx.Observable;

/**
 * Creates the engine with the app's configuration resources, until the app's own MyApplication
 * does it at start-up.
 */
public class TestEngine {
    public static void create() {
        final Context context = RuntimeEnvironment.getApplication();
        final DorviRaEngine.DorviRaAppInfo info = proxy(DorviRaEngine.DorviRaAppInfo.class, name -> {
            switch (name) {
                case "getAPIURL": return context.getString(R.string.api_url);
                case "getMediaURL": return context.getString(R.string.media_url);
                case "getAPIKey": return context.getString(R.string.api_partner_key);
                case "getAPIVersion": return context.getResources().getInteger(R.integer.api_version);
                case "getAppName": return context.getString(R.string.app_name);
                case "getVersion": return "4.0.49";
                case "getAppSubname": return "Android";
                case "getNoConnectivityText": return "";
                default: return null;
            }
        });
        // The listener's methods name model classes whose static fields need the engine, so it
        // can't be a proxy.
        DorviRaEngine.createEngine(new DorviRaEngine.DorviRaEngineListener() {
            public DorviRaEngine.DorviRaAppInfo appInfo() { return info; }
            public FacebookManager getFacebookManager() { return null; }
            public Context getContext() { return context; }
            public Intent getIntentForMainActivity() { return null; }
            public Intent getIntentForRecordingNotificationActivity(Recording recording) { return null; }
            public Intent getIntentForDefaultNotificationActivity() { return null; }
            public Intent getIntentForUploadRecordingNotificationActivity() { return null; }
            public Intent getIntentForUpdatesAvailableNotificationActivity() { return null; }
            public Intent getIntentForFollowNotificationActivity(User user) { return null; }
            public Observable<Track> purchase(Activity activity, Track track, Purchase purchase) { return null; }
            public void handleNotification(DorviRaNotification notification) { }
            public void setPlayer(PlaybackEngineBase player) { }
        });
    }

    interface Answer {
        Object answer(String method);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> {
                    Object value = answer.answer(method.getName());
                    return value == null && method.getReturnType() == int.class ? 0 : value;
                }));
    }
}
