/*
 * Fetches the battle list from the server's /battles endpoint and shares one in-flight request
 * among all callers. fetchBattles builds a single static Observable under a lock. Subscribing to
 * it issues a GET on an I/O thread and turns the JSON into Battle items. When the request ends,
 * with success or error, the static field is cleared so the next call builds a new request.
 */
package com.dorvira.model.data.battle;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataManager;
import com.dorvira.model.io.http.RequestParams;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

import java.util.Locale;

public class BattleManager extends DorviRaDataManager
{
    /**
     * Shared request for the current fetch; null when no fetch is pending. Guarded by
     * mQuerySyncObject.
     */
    private static Observable<Battle> mBattlesObservable;
    private static final Object mQuerySyncObject = new Object();

    /**
     * The page is captured only when the observable is created, so a call made while an earlier
     * request is still pending gets that request, with the earlier page. fetchFromServer is not
     * read.
     */
    public static Observable<Battle> fetchBattles( final int page, boolean fetchFromServer )
    {
        synchronized( mQuerySyncObject )
        {
            if( mBattlesObservable == null )
            {
                // The publish/refCount/cache chain lets concurrent subscribers share one GET and
                // replays its items to subscribers that join later.
                mBattlesObservable = Observable.create(new Observable.OnSubscribe<Battle>()
                {
                    @Override
                    public void call( final Subscriber<? super Battle> subscriber )
                    {
                        // get the battles JSONs associated with the page.
                        String battlesURL = DorviRaEngine.engine().dorviRaAPIURL() + "/battles";

                        RequestParams nameValuePairs = new RequestParams();
                        // Page 0 sends no paging parameters. For page 2, with itemsPerPage()
                        // returning 20, the query carries page=2 and per_page=20.
                        if( page != 0 )
                        {
                            nameValuePairs.add( "page", String.format( Locale.US, "%d",
                                    page ) );
                            nameValuePairs.add( "per_page", String
                                    .format( Locale.US, "%d",
                                            DorviRaEngine.engine().itemsPerPage() ) );
                        }

                        DorviRaEngine.engine().serverRequestManager()
                                .executeAPIGet(battlesURL, nameValuePairs)
                                .flatMap(new Battle.JSONToBattles())
                                .doOnTerminate( new Action0()
                                {
                                    @Override
                                    public void call()
                                    {
                                        // Cleared under the same lock as the creation check, so a
                                        // concurrent fetchBattles sees either the live request or
                                        // null.
                                        synchronized( mQuerySyncObject )
                                        {
                                            mBattlesObservable = null;
                                        }
                                    }
                                } )
                                .subscribeOn( Schedulers.io() )
                                .subscribe( subscriber );
                    }


                } ).publish().refCount().cache();
            }
            return mBattlesObservable;
        }
    }
}
