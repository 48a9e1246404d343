package com.dorvira.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.data.notification.DorviRaNotification;

import rx.functions.Action1;

/**
 * Receives the messages pushed through GCM (declared in the manifest for the RECEIVE action) and
 * posts the notification each one parses to. A message from another sender is dropped.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DorviRaNotification.parse(intent.getExtras()).doOnNext(new Action1<DorviRaNotification>() {
                @Override
                public void call(DorviRaNotification notification) {
                    DorviRaEngine.engine().handleNotification(notification);
                    notification.postNotification();
                }
            }).subscribe(DorviRaEngine.errorCatcher());
        } catch (IllegalArgumentException e) {
            DorviRaLog.w(2, e.getMessage());
        }
    }
}
