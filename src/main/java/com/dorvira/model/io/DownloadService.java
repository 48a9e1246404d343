/*
 * Bound service that downloads a batch of URLs to local files on a cached thread pool and reports
 * combined percentage progress to an RxJava subscriber. A caller gets the binder and calls
 * downloadFiles. One pool task first opens every connection to sum the content lengths, then
 * queues one task per file. Each file task streams into a temporary file, decrypting if needed,
 * and adds its bytes to the shared totals under a lock. It then copies the temporary file to its
 * target, and the last file to finish completes the subscriber. The base class's connectivity flag
 * stops transfers early.
 */
package com.dorvira.model.io;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dorvira.android.DorviRaEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jetbrains.annotations.NotNull;

import rx.Subscriber;

public class DownloadService extends DorviRaService {

    @NotNull
    private static final ThreadFactory mDownloadThreadFactory = new ThreadFactory() {
        @Override
        @NotNull
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "Download files");
        }
    };

    /**
     * The cached pool gives the setup task and each per-file task their own thread, reusing idle
     * ones.
     */
    private final static ExecutorService mDownloadExecutor = Executors.newCachedThreadPool(mDownloadThreadFactory);

    private DownloadBinder mBinder;

    /**
     * One binder per service instance, so its counters are shared by every batch started through
     * it; a later downloadFiles call resets them when its setup task runs.
     */
    public class DownloadBinder extends Binder {
        /**
         * Files still pending: set to the batch size after setup and decremented under mSyncObject
         * as each file is copied into place.
         */
        private int mCompleted = 0;
        @NotNull
        private final Object mSyncObject = new Object();
        private long mTotalBytes;

        private long mCombinedBytes;

        private int mProgress;

        public void downloadFiles(final Subscriber<? super Integer> subscriber, @NotNull final List<String> urlStrings, @NotNull final List<String> filenames) {
            // Emits 0 at once on the caller's thread, before any network work starts.
            if (!subscriber.isUnsubscribed()) {
                subscriber.onNext(0);
            }
            final ArrayList<URL> urls = new ArrayList<>(urlStrings.size());
            final ArrayList<URLConnection> connections = new ArrayList<>(urlStrings.size());
            mDownloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        long totalBytes = 0;
                        for (String urlString : urlStrings) {
                            URL url = new URL(urlString);
                            URLConnection connection = url.openConnection();
                            connection.connect();

                            // Sum of the advertised lengths, the denominator for progress; for
                            // example, three files of 400, 300 and 300 bytes give 1000.
                            totalBytes += connection.getContentLength();
                            connections.add(connection);
                            urls.add(url);
                        }
                        // Counters are reset only after every connection has opened; any failure
                        // above jumps to the catch blocks and no file task is queued.
                        mTotalBytes = totalBytes;
                        mCombinedBytes = 0;
                        mProgress = 0;
                        mCompleted = urlStrings.size();
                        for (int i = 0; i < connections.size(); i++) {
                            final int finalI = i;
                            mDownloadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String urlStr = urlStrings.get(finalI);
                                    // A URL whose text after the last dot is enc, e.g. clip.enc,
                                    // is decrypted while downloading; any other file is copied as
                                    // is.
                                    boolean needsDecrypting = urlStr.substring(urlStr
                                            .lastIndexOf(".") + 1, urlStr.length()).compareTo("enc") == 0;
                                    // downloadAndDecryptFile reopens the URL with openStream; the
                                    // connection opened during setup serves only for its length.
                                    downloadAndDecryptFile(subscriber, urls.get(finalI), filenames.get(finalI), needsDecrypting);
                                }
                            });
                        }
                    } catch (MalformedURLException mE) {
                        mE.printStackTrace();
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(mE);
                        }
                    } catch (IOException iOE) {
                        iOE.printStackTrace();
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(iOE);
                        }
                    }
                }
            });
        }

        /**
         * Downloads one file, streaming it into filename.temp and then copying that to filename
         * unless connectivity was lost. The finally block always deletes the temporary file and
         * calls stopSelf. filename needs a slash: the part before the last one is created as a
         * directory.
         */
        private void downloadAndDecryptFile(@NotNull Subscriber<? super Integer> subscriber, @NotNull URL url, @NotNull String filename, boolean needsDecrypting) {

            InputStream input = null;
            OutputStream output = null;
            File tmpFile = null;

            String dirPath = filename.substring(0, filename.lastIndexOf("/"));

            File myFile = new File(dirPath);

            if (!myFile.exists())
                myFile.mkdirs();

            try {

                input = new BufferedInputStream(url.openStream());
                tmpFile = new File(filename + ".temp");
                output = new FileOutputStream(tmpFile);

                if (needsDecrypting) {

                    String passKeyStr = "YOUR_DECRYPTION_PASSWORD";
                    // The BC provider must be available, otherwise getInstance throws and the
                    // generic catch reports it to the subscriber.
                    Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

                    /*************** READ SALT (PART 1) *****************************/
                    byte[] salt = new byte[8];
                    input.read(salt);

                /*************** READ SALT (PART 2) *****************************/
                    input.read(salt);

                    // The key is derived from the fixed pass string and the salt taken from the
                    // start of the stream, using 100 iterations; the encrypting side must use the
                    // same derivation for decryption to succeed.
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL", "BC");
                    PBEKeySpec keySpec =
                            new PBEKeySpec(passKeyStr.toCharArray(),
                                    salt,
                                    100
                            );
                    SecretKey secret = factory.generateSecret(keySpec);
                    mCipher.init(Cipher.DECRYPT_MODE, secret);
                    // Bytes after the salt are decrypted as they are read, so the copy loop below
                    // treats both cases alike.
                    InputStream fis = new CipherInputStream(input, mCipher);

                /*************** DECRYPT THE FILE *****************************/
                    input = fis;
                }
                byte[] data = new byte[1024];
                int count;
                // The shared connectivity flag is checked before each 1024-byte read, so a
                // disconnect stops the copy within one buffer.
                while ((!DorviRaService.interrupted())) {
                    if ((count = input.read(data)) == -1) {
                        break;
                    }
                    // Skipped when the summed length is 0, which avoids dividing by zero.
                    if (mTotalBytes != 0) {
                        synchronized (mSyncObject) {
                            mCombinedBytes += count;
                            // Progress is for the whole batch, not this file: with mTotalBytes
                            // 1000 and mCombinedBytes 250 it is 25. Only increases are emitted, so
                            // several threads crossing the same percent produce one onNext.
                            int progress = (int) (100 * mCombinedBytes / mTotalBytes);
                            if (progress > mProgress && progress <= 100) {
                                mProgress = progress;
                                if (mProgress > 100) {
                                    //in case of any fucked up error where the too much bytes are loaded
                                    break;
                                }
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(mProgress);
                                }
                            }
                        }
                    }
                    output.write(data, 0, count);
                }


                output.flush();
                try {
                    output.close();
                    input.close();
                    output = null;
                    input = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A disconnect leaves a partial temporary file; it is reported as the connectivity
                // error, not copied, and deleted in the finally block.
                if (DorviRaService.interrupted()) {
                    //finish the whole process
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Exception(DorviRaEngine.engine().noConnectivityText()));
                    }
                } else {

                    File targetFile = new File(filename);

                    //copy tmp to real file
                    FileInputStream inStream = new FileInputStream(tmpFile);
                    FileOutputStream outStream = null;
                    try {
                        FileChannel src = inStream.getChannel();
                        outStream = new FileOutputStream(targetFile);
                        FileChannel dest = outStream.getChannel();
                        // Copies the whole temporary file through channels; FileOutputStream has
                        // already truncated any existing target.
                        dest.transferFrom(src, 0, src.size());
                    } finally {
                        try {
                            if (outStream != null)
                                outStream.close();
                        } finally {
                            inStream.close();
                        }
                    }

                    synchronized (mSyncObject) {
                        // Decremented only after a successful copy; with three files, the third
                        // copy to finish takes it from 1 to 0 and completes the subscriber.
                        --mCompleted;
                        if ((mCompleted == 0 || mProgress > 100) && !subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                if (!subscriber.isUnsubscribed()) {
                    // Any I/O failure, network or disk, is reported with the engine's
                    // no-connectivity text.
                    subscriber.onError(new Exception(DorviRaEngine.engine().noConnectivityText()));
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onError(e);
                }
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (tmpFile != null)
                    tmpFile.delete();
                // Runs after each file whatever its outcome; while a client is still bound, the
                // service keeps running.
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBinder = new DownloadBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
