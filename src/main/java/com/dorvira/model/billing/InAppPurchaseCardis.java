/*
 * Buys a track directly through the engine, with a null purchase object and no billing helper, and
 * returns the engine's Observable. If the engine throws BadLoginException the stack trace is
 * printed and the method returns null rather than an Observable.
 */
package com.dorvira.model.billing;

import android.app.Activity;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.BadLoginException;

import rx.Observable;

public class InAppPurchaseCardis {


    private Activity                    mActivity;
    private Track						mTrack;

    public InAppPurchaseCardis(Activity activity) {

        mActivity = activity;
    }

    public Observable<Track> purchase(final Track track) {

        mTrack = track;
        Observable<Track> observable;
        try {
            observable = DorviRaEngine.engine().purchase(mActivity, mTrack, null);
        } catch (BadLoginException e) {
            e.printStackTrace();
            observable = null;
        }

        return observable;
    }


}
