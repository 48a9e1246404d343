/*
 * Wraps RxJava observables so their results are delivered on the Android main thread and stop once
 * the given activity or fragment is destroyed. Each overload applies the same two steps and
 * differs only in which lifecycle owner supplies the DESTROY binding. The overload without an
 * owner returns the observable unchanged.
 */
package com.dorvira.mark2.util;

import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle.components.support.RxDialogFragment;
import com.trello.rxlifecycle.components.support.RxFragment;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ObservableHelper {

    /**
     * observeOn comes before compose, so subscribers receive items on the main thread and the
     * subscription is cut when the activity reaches DESTROY.
     */
    public static <T> Observable<? extends T> call(final Observable<? extends T> observable, RxAppCompatActivity observeOnActivity) {
        return observable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(observeOnActivity.<T>bindUntilEvent(ActivityEvent.DESTROY));
    }

    public static <T> Observable<? extends T> call(final Observable<? extends T> observable, RxFragment observeOnFragment) {
        return observable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(observeOnFragment.<T>bindUntilEvent(FragmentEvent.DESTROY));
    }

    public static <T> Observable<? extends T> call(final Observable<? extends T> observable, RxDialogFragment observeOnFragment) {
        return observable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(observeOnFragment.<T>bindUntilEvent(FragmentEvent.DESTROY));
    }

    /**
     * No thread switch and no lifecycle binding are applied here, so the caller must handle both.
     */
    public static <T> Observable<? extends T> call(final Observable<? extends T> observable) {
        return observable;
    }
}
