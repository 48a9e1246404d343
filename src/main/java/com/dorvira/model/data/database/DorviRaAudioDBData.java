/*
 * Base for audio items whose media lives at a remote URL and is stored locally under external
 * storage. The local path is derived once from the media URL and cached in the bean, and
 * hasLocalFiles checks that path. downloadAndDecryptFiles binds to DownloadService and hands it
 * the URL and filename lists through a DownloadListener. It fans the service's events out to every
 * subscriber of the returned Observable and unbinds when the download ends. Subclasses supply
 * fetchFiles and hasVideo, and their bean must be a DorviRaAudioDBDataBean, since the accessors
 * cast to it.
 */
package com.dorvira.model.data.database;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.io.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public abstract class DorviRaAudioDBData extends SearchResult
{
    /**
     * True once a download started by downloadAndDecryptFiles binds to the service; cleared when
     * the returned Observable completes.
     */
    private boolean mDownloading = false;

    protected DorviRaAudioDBData( long id )
    {
        super( id );
    }

    protected DorviRaAudioDBData( DorviRaAudioDBDataBean bean )
    {
        super( bean );
    }

    /**
     * Only the media file is checked, at the path from mediaFilename().
     */
    public boolean hasLocalFiles()
    {
        return fileExists( mediaFilename() );
    }

    @NotNull
    public String mediaFilename()
    {
        // The path is computed on first use and stored in the bean, so later calls, and copies
        // made from the bean, reuse it.
        if (((DorviRaAudioDBDataBean)bean()).mMediaFilename == null)
        {
            ((DorviRaAudioDBDataBean)bean()).mMediaFilename = getMediaFilename();
        }
        return ((DorviRaAudioDBDataBean)bean()).mMediaFilename;
    }

    @NotNull
    public String mediaUrl()
    {
        return ((DorviRaAudioDBDataBean)bean()).mMediaUrl;
    }

    public abstract Observable<Integer> fetchFiles();
    public abstract boolean hasVideo();

    /**
     * Checks existence only, so an empty file or a directory at that path also counts.
     */
    protected boolean fileExists(@NotNull String fname)
    {
        File file = new File(fname);
        return file.exists();
    }

    /**
     * The name is the URL tail from its last '/' onward. A URL ending in "enc" loses its last
     * extension. For example, ".../x/track.mp3.enc" becomes "<external
     * storage>/DorviRa/Songs/track.mp3", while ".../x/track.mp3" is kept whole.
     */
    protected String getMediaFilename()
    {
        StringBuilder filename = new StringBuilder();
        // mediaUrl() must contain a '/', because the tail starts at its last index, and -1 would
        // make substring throw.
        filename.append( Environment.getExternalStorageDirectory().getAbsolutePath() )
                .append("/DorviRa/Songs")
                .append(
                        mediaUrl().substring( mediaUrl().lastIndexOf( '/' ),
                        mediaUrl().endsWith("enc") ? mediaUrl().lastIndexOf( '.' ) : mediaUrl().length() ) );
        return filename.toString();
    }

    /**
     * Both lists must have the same length, or the result errors without binding. The service is
     * bound only on the first subscription, and later subscribers join the fan-out list, or get
     * the end at once if the download has already ended. The service is unbound when it ends.
     * mDownloading is true from binding until completion.
     */
    @NotNull
    protected Observable<Integer> downloadAndDecryptFiles(@NotNull final List< String > urlStrings, @NotNull final List< String > filenames)
    {
        return (urlStrings.size() != filenames.size()) ? Observable.<Integer>error( new Exception("urls and filenames do not match") ) : Observable.create( new Observable.OnSubscribe<Integer>()
        {
            // State shared by all subscriptions of one returned Observable; each call to
            // downloadAndDecryptFiles gets its own set. Guarded by synchronized(subscribers).
            private boolean boundToService = false;
            ArrayList<Subscriber> subscribers = new ArrayList<>();
            private boolean completed = false;
            private Throwable error = null;

            @Override
            public void call( @NotNull Subscriber< ? super Integer > subscriber )
            {
                synchronized( subscribers )
                {
                    // A subscriber that arrives after the end gets the recorded completion or
                    // error at once, without starting another download.
                    if( completed )
                    {
                        subscriber.onCompleted();
                        return;
                    }
                    if( error != null )
                    {
                        subscriber.onError( error );
                        return;
                    }
                    // bind() runs while the lock is held, so two first subscribers cannot both
                    // bind.
                    if( !boundToService )
                    {
                        bind();
                    }
                    subscribers.add( subscriber );
                }
            }

            private void bind()
            {
                // bind to the download service once and forward its events to every subscriber.
                Observable.create( new Observable.OnSubscribe< Object >()
                {
                    @Override
                    public void call(Subscriber<? super Object> subscriber )
                    {
                        // Each bind creates one connection, and that connection owns the inner
                        // subscriber that the service pushes progress into.
                        final DownloadListener serviceConnection = new DownloadListener(
                                subscriber, urlStrings, filenames
                        );
                        mDownloading = true;
                        DorviRaEngine.engine().context().bindService(
                                new Intent( DorviRaEngine.engine().context(), DownloadService.class ),
                                serviceConnection, Context.BIND_AUTO_CREATE
                        );
                        // The end of the download unsubscribes, and that unbinds the service.
                        subscriber.add( Subscriptions.create( new Action0()
                        {
                            @Override
                            public void call()
                            {
                                DorviRaEngine.engine().context().unbindService( serviceConnection );
                            }
                        } ) );
                    }
                } ).onBackpressureBuffer()
                        .subscribe( new Subscriber< Object >()
                        {
                            @Override
                            public void onCompleted()
                            {
                                synchronized( subscribers )
                                {
                                    // completed is set under the lock before anyone is notified,
                                    // so subscribers that arrive later take the early-return path
                                    // in call.
                                    completed = true;
                                    for( Subscriber s : subscribers )
                                    {
                                        if( s != null )
                                        {
                                            s.onCompleted();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e)
                            {
                                synchronized( subscribers )
                                {
                                    error = e;
                                    for( Subscriber s : subscribers )
                                    {
                                        if( s != null )
                                        {
                                            s.onError( e );
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNext(Object o)
                            {
                                // Progress values from the service arrive as Objects and are
                                // forwarded unchanged to each registered subscriber.
                                for( Subscriber s : subscribers )
                                {
                                    if( s != null )
                                    {
                                        s.onNext( o );
                                    }
                                }
                            }
                        } );
                // Set after subscribing. call() holds the lock during bind(), so no second
                // subscriber sees false in the meantime.
                boundToService = true;


            }
        } ).onBackpressureBuffer().doOnCompleted( new Action0()
        {
            @Override
            public void call()
            {
                mDownloading = false;
            }
        } );
    }
    /**
     * Connection callback that starts the downloads once the service is bound. It passes the inner
     * subscriber to the binder, so the service's progress, completion or error flows into the
     * fan-out above.
     */
    private class DownloadListener implements android.content.ServiceConnection
    {
        private final Subscriber< ? super Integer > mSubscriber;
        private final List< String > mURLStrings;
        private final List< String > mFilenames;
        private DownloadService.DownloadBinder mBinder;



        public DownloadListener(Subscriber< ? super Integer> subscriber, @NotNull List< String > urlStrings,
                                @NotNull List< String > filenames)
        {
            mSubscriber = subscriber;
            mURLStrings = urlStrings;
            mFilenames = filenames;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // cast the IBinder to the download service binder and start the downloads
            mBinder = (DownloadService.DownloadBinder) service;
            // The lists are passed as given; downloadAndDecryptFiles has already checked that
            // their sizes match.
            mBinder.downloadFiles( mSubscriber, mURLStrings, mFilenames );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the binder reference is dropped here; the subscriber receives no signal.
            mBinder = null;
        }
    }
}
