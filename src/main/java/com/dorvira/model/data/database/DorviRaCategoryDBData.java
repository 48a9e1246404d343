/*
 * Loads a category's details from one server response and exposes its top songs, recordings and
 * full song list as Observables. JSONToCategory stores each section of the response and
 * immediately subscribes to the matching fetch method, so parsing starts at once. A fetch
 * subscribed earlier waits by polling until its section is stored. Each fetch returns the parsed
 * list from memory once it exists; otherwise it returns one shared in-flight Observable per list,
 * which stores the list on completion and clears itself on completion or error. All of this state
 * is guarded by the inherited mFetchDetailsSyncObject, and pages of the full list beyond what
 * memory holds come from the subclass's fetchAllSongsRemotely.
 */
package com.dorvira.model.data.database;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingList;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.song.SongList;
import com.dorvira.model.io.ServerResponse;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class DorviRaCategoryDBData extends SearchResult
{
    /**
     * Parsed lists; each stays null until its parse completes, after which fetches emit from it
     * without parsing again.
     */
    private SongList mTopSongs;
    private RecordingList mRecordings;
    private SongList mAllSongs;
    protected int mCurrentPage = 1;
    protected int mPageToFetch = 1;

    /**
     * Response sections set by the store methods; the fetch observables poll these until they are
     * non-null.
     */
    private ServerResponse mTopSongsJSON;
    private ServerResponse mRecordingsJSON;
    private ServerResponse mAllSongsJSON;

    //OBSERVABLE
    protected Observable<Song> mFetchAllSongsObservable = null;
    protected Observable< ? extends DorviRaCategoryDBData> mFetchDetailsObservable = null;

    /**
     * The shared parse in progress for each list, null when none is pending. It is cleared on
     * completion or error, so the next call either reads the list or retries.
     */
    private Observable< Song > mFetchTopSongsObservable = null;
    private Observable< Recording > mFetchRecordingsObservable = null;

    protected DorviRaCategoryDBData(long id, String name )
    {
        super( id );
        // The name is written straight into the bean, which must be a DorviRaCategoryDBDataBean
        // for the cast in bean() to hold.
        bean().mName = name;
    }

    protected DorviRaCategoryDBData( DorviRaCategoryDBDataBean bean )
    {
        super( bean );
    }

    @Override
    public DorviRaCategoryDBDataBean bean()
    {
        return (DorviRaCategoryDBDataBean) mBean;
    }

    @Override
    public String name()
    {
        return bean().name();
    }

    @Override
    public String imageUrl()
    {
        return bean().imageUrl();
    }

    /**
     * Returns the stored list when present. Otherwise every caller during a pending parse shares
     * one Observable, whose publish/refCount/cache chain replays the parsed songs to late
     * subscribers.
     */
    public Observable<Song> fetchTopSongs()
    {
        synchronized( mFetchDetailsSyncObject )
        {
            if (mTopSongs != null)
            {
                return Observable.from(mTopSongs);
            }
            else
            {
                if( mFetchTopSongsObservable == null )
                {
                    // create the new songs observable.
                    mFetchTopSongsObservable = Observable.create( new Observable.OnSubscribe<Song>()
                    {
                        @Override
                        public void call(@NotNull Subscriber<? super Song> subscriber)
                        {
                            // wait for the JSON to be stored.
                            while( mTopSongsJSON == null )
                            {
                                // Blocks a computation thread until storeTopSongs runs. wait needs
                                // the monitor of the object it is called on, here the OnSubscribe
                                // instance, and since no code here notifies it, the timeout is
                                // what lets the loop re-check the field. An interrupt is printed
                                // and the loop keeps waiting.
                                synchronized( this )
                                {
                                    try
                                    {
                                        this.wait( 5 ); // 5 milliseconds wait. polling strategy.
                                    }
                                    catch( InterruptedException e )
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Songs collect into a local list that is published to mTopSongs only
                            // on completion, so readers never see a half-filled list.
                            final SongList tempSongs = new SongList();
                            Observable.just( DorviRaCategoryDBData.this.mTopSongsJSON )
                                    .flatMap( new Song.JSONToSongs() )
                                    .doOnNext(new Action1<Song>()
                                    {
                                        @Override
                                        public void call(Song song)
                                        {
                                            tempSongs.add(song);
                                            // Fills the category image from the first song that
                                            // has one: while the bean's image is null, each song's
                                            // image is tried. For example, songs with images null,
                                            // "a" and "b" leave "a".
                                            if( bean().imageUrl() == null )
                                            {
                                                bean().mImageUrl = song.imageUrl();
                                            }
                                        }
                                    })
                                    .doOnCompleted(new Action0()
                                    {
                                        @Override
                                        public void call()
                                        {
                                            synchronized( mFetchDetailsSyncObject )
                                            {
                                                DorviRaCategoryDBData.this.mTopSongs = tempSongs;
                                                // Cleared together with the list under the lock, so
                                                // a concurrent fetchTopSongs sees either the pending
                                                // Observable or the finished list.
                                                mFetchTopSongsObservable = null;
                                            }
                                        }
                                    })
                                    .doOnError( new Action1< Throwable >()
                                    {
                                        @Override
                                        public void call(Throwable throwable)
                                        {
                                            synchronized( mFetchDetailsSyncObject )
                                            {
                                                // On error no list is stored, so the next call
                                                // builds a new Observable that parses the same
                                                // stored JSON again.
                                                mFetchTopSongsObservable = null;
                                            }
                                        }
                                    } )
                                    .subscribe( subscriber );
                        }
                    } ).subscribeOn( Schedulers.computation() ).publish().refCount().cache();
                }
            }
            return mFetchTopSongsObservable;
        }
    }

    /**
     * Same flow as fetchTopSongs, applied to the recordings section and without the image step.
     */
    Observable<Recording> fetchRecordings()
    {
        synchronized( mFetchDetailsSyncObject )
        {
            if (mRecordings != null)
            {
                return Observable.from(mRecordings);
            }
            else
            {
                if( mFetchRecordingsObservable == null )
                {
                    // create the new recordings observable.
                    mFetchRecordingsObservable = Observable.create( new Observable.OnSubscribe<Recording>()
                    {
                        @Override
                        public void call(@NotNull Subscriber<? super Recording> subscriber)
                        {
                            // wait for the JSON to be stored.
                            while( mRecordingsJSON == null )
                            {
                                synchronized( this )
                                {
                                    try
                                    {
                                        this.wait( 5 ); // 5 milliseconds wait. polling strategy.
                                    }
                                    catch( InterruptedException e )
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            final RecordingList tempRecordings = new RecordingList();
                            Observable.just( DorviRaCategoryDBData.this.mRecordingsJSON )
                                    .flatMap( new Recording.JSONToRecordings() )
                                    .doOnNext(new Action1<Recording>()
                                    {
                                        @Override
                                        public void call(Recording recording)
                                        {
                                            tempRecordings.add(recording);
                                        }
                                    })
                                    .doOnCompleted(new Action0()
                                    {
                                        @Override
                                        public void call()
                                        {
                                            synchronized( mFetchDetailsSyncObject )
                                            {
                                                DorviRaCategoryDBData.this.mRecordings = tempRecordings;
                                                mFetchRecordingsObservable = null;
                                            }
                                        }
                                    })
                                    .doOnError( new Action1< Throwable >()
                                    {
                                        @Override
                                        public void call(Throwable throwable)
                                        {
                                            synchronized( mFetchDetailsSyncObject )
                                            {
                                                mFetchRecordingsObservable = null;
                                            }
                                        }
                                    } )
                                    .subscribe( subscriber );
                        }
                    } ).subscribeOn( Schedulers.computation() ).publish().refCount().cache();
                }
            }
            return mFetchRecordingsObservable;
        }
    }

    /**
     * Serves a page of itemsPerPage() songs. With 20 per page and 45 songs held, page 2 needs 40
     * and is served from memory as songs 21 to 40, while page 3 needs 60 and goes to
     * fetchAllSongsRemotely. Pages 0 and 1 without enough held songs parse the stored all_songs
     * section instead.
     */
    public Observable<Song> fetchAllSongs( final int pageToFetch )
    {
        synchronized( mFetchDetailsSyncObject )
        {
            // Page 0 needs 0 songs, so it is served from memory whenever the list exists;
            // skip(max(0, -20)) then starts at the first song.
            if (mAllSongs != null && mAllSongs.size() >= pageToFetch*DorviRaEngine.engine().itemsPerPage())
            {
                return Observable.from(mAllSongs).skip(Math.max(0, (pageToFetch-1) * DorviRaEngine.engine().itemsPerPage())).take(DorviRaEngine.engine().itemsPerPage());
            }
            else
            {
                // Pages 0 and 1 fall through to the local parse. When the list exists but holds
                // fewer than one page, this parses the stored JSON again rather than going remote.
                if (pageToFetch > 1)
                {
                    return fetchAllSongsRemotely(pageToFetch);
                }
                else
                {
                    if( mFetchAllSongsObservable == null )
                    {
                        // create the new songs observable.
                        mFetchAllSongsObservable = Observable.create(new Observable.OnSubscribe<Song>()
                        {
                            @Override
                            public void call(@NotNull Subscriber<? super Song> subscriber)
                            {
                                // wait for the JSON to be stored.
                                while (mAllSongsJSON == null)
                                {
                                    synchronized (this)
                                    {
                                        try
                                        {
                                            this.wait(5); // 5 milliseconds wait. polling strategy.
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                final SongList tempSongs = new SongList();
                                Observable.just(mAllSongsJSON)
                                        .flatMap(new Song.JSONToSongs())
                                        .doOnNext(new Action1<Song>() {
                                            @Override
                                            public void call(Song song) {
                                                tempSongs.add(song);
                                            }
                                        })
                                        .doOnCompleted(new Action0() {
                                            @Override
                                            public void call() {
                                                synchronized( mFetchDetailsSyncObject )
                                                {
                                                    // Replaces any earlier list with the result of this
                                                    // parse.
                                                    mAllSongs = tempSongs;
                                                    mFetchAllSongsObservable = null;
                                                }
                                            }
                                        })
                                        .doOnError(new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                synchronized( mFetchDetailsSyncObject )
                                                {
                                                    mFetchAllSongsObservable = null;
                                                }
                                            }
                                        })
                                        .subscribe(subscriber);
                            }
                        }).subscribeOn(Schedulers.computation()).publish().refCount().cache();
                    }
                }
            }
            return mFetchAllSongsObservable;
        }
    }
    /**
     * Each store method sets its section before subscribing, so the subscription parses at once;
     * errors go to the engine's errorCatcher, not to callers.
     */
    private void storeTopSongs(ServerResponse serverResponse)
    {
        mTopSongsJSON = new ServerResponse( serverResponse, "top_songs" );
        fetchTopSongs().subscribe( DorviRaEngine.errorCatcher() );
    }

    private void storeRecordings(ServerResponse serverResponse)
    {
        mRecordingsJSON = new ServerResponse(serverResponse, "recordings");
        fetchRecordings().subscribe( DorviRaEngine.errorCatcher() );
    }

    private void storeAllSongs(ServerResponse serverResponse)
    {
        mAllSongsJSON = new ServerResponse( serverResponse, "all_songs" );
        // Page 0 takes the local parse path whenever mAllSongs is still null.
        fetchAllSongs( 0 ).subscribe(DorviRaEngine.errorCatcher());
    }

    protected abstract Observable<Song> fetchAllSongsRemotely(final int pageToFetch);

    /**
     * Used as a flatMap step on the category details response: it stores the three sections, marks
     * the details as present and emits this same instance.
     */
    public class JSONToCategory implements Func1< ServerResponse, Observable< DorviRaCategoryDBData > >
    {
        @Override
        public Observable<DorviRaCategoryDBData> call( ServerResponse serverResponse )
        {
            DorviRaCategoryDBData.this.storeTopSongs( serverResponse );
            DorviRaCategoryDBData.this.storeRecordings( serverResponse );
            DorviRaCategoryDBData.this.storeAllSongs( serverResponse );
            // Set once the sections are stored and their parses started, not after the parses
            // finish.
            DorviRaCategoryDBData.this.setHasDetails();
            return Observable.just( DorviRaCategoryDBData.this );
        }
    }

}
