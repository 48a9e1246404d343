/*
 * Plays every file in a fixed recordings folder back to back, switching between two players that
 * each draw on their own surface. Playback begins only once both surfaces exist and both players
 * are built. playIndex starts the current player and prepares the next file on the other one.
 * setTimer then schedules checkTime shortly before the end; checkTime pauses the player and, on
 * the UI thread, moves currentIndex on and calls playIndex again, so the two players take turns.
 * onStop cancels the stored timer, releases both players and resets firstPlay.
 */
package com.dorvira.mark2.debug;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one recording after another
 */
public class StopStartActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    SurfaceView videoView;
    SurfaceView videoView2;
    TextView text1, text2;

    /**
     * Full paths of the folder's files, in the order listFiles returned them; entries whose
     * prepare fails are removed.
     */
    ArrayList<String> videos = new ArrayList<>();
    /**
     * Index of the recording now playing; it only grows, and playIndex wraps it by the list size.
     */
    int currentIndex = 0;

    Timer mProgressTimer;

    MediaPlayer mMediaPlayer;
    MediaPlayer mMediaPlayer2;

    /**
     * True until playIndex has prepared the current player itself; later calls rely on that player
     * having been preloaded as the background player.
     */
    boolean firstPlay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dbg_activity_stop_start);

        String path = "/storage/emulated/0/DorviRa/Temporary Recordings";
        Log.d("Files", "Path: " + path);
        File f = new File(path);
        // listFiles returns null when the folder is missing or unreadable; the list then stays
        // empty and playIndex does nothing.
        File file[] = f.listFiles();
        if (file == null) {
            file = new File[0];
        }
        Log.d("Files", "Size: " + file.length);
        for (int i = 0; i < file.length; i++) {
            Log.d("Files", "FileName:" + file[i].getName());
            videos.add(path + "/" + file[i].getName());
        }

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);

        videoView = (SurfaceView) findViewById(R.id.video_view);
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                System.out.println("Surface1 created");

                // Whichever surface is created second starts playback at index 0, because
                // playIndex needs both players.
                mMediaPlayer = createPlayer(surfaceHolder);
                if (mMediaPlayer2 != null) {
                    playIndex(0);
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}
        });


        videoView2 = (SurfaceView) findViewById(R.id.video_view2);
        videoView2.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                System.out.println("Surface2 created");
                mMediaPlayer2 = createPlayer(surfaceHolder);
                if (mMediaPlayer != null) {
                    playIndex(0);
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}
        });
    }

    private MediaPlayer createPlayer(SurfaceHolder surfaceHolder) {
        MediaPlayer player;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);

        // Each player renders only to the surface it was created for, so switching players
        // switches the visible view.
        player.setDisplay(surfaceHolder);
        return player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * reset lets a player that has already played take a new data source. prepare blocks the
     * calling thread. On IOException the recording is dropped from the list and the player is
     * prepared with another one, if any remain.
     */
    private void prepare(MediaPlayer mp, String url) {
        showText(mp, "PREPARING");
        System.out.println("Preparing " + getName(mp) + ", url: " + url);
        mp.reset();
        try {
            mp.setDataSource(MyApplication.getContext(), Uri.parse(url));
            mp.prepare();
            showText(mp, "PREPARED");
        } catch (IOException e) {
            e.printStackTrace();
            // The next file is tried at the same index: with [a, b, c] and b failing at index 1,
            // the list becomes [a, c] and c, at 1 % 2, is prepared.
            int at = videos.indexOf(url);
            videos.remove(at);
            if (!videos.isEmpty()) {
                prepare(mp, videos.get(at % videos.size()));
            }
        }
    }

    /**
     * Any player other than mMediaPlayer, including null, writes to text2.
     */
    private void showText(MediaPlayer mp, String text) {
        ((mp==mMediaPlayer) ? text1 : text2).setText(text);
    }

    private void play(MediaPlayer mp) {
        System.out.println("Playing " + getName(mp));
        showText(mp, "STARTING");
        mp.start();

        setTimer(mp);
    }

    private String getName(MediaPlayer mp) {
        return mp == mMediaPlayer ? "MP1" : mp==mMediaPlayer2 ? "MP2" : "MPnull?";
    }

    /**
     * Even indices play on mMediaPlayer, odd ones on mMediaPlayer2, and indices wrap modulo the
     * list size; nothing plays while the list is empty. With 3 videos, i=2 plays video 2 on MP1 and
     * preloads video 0 on MP2.
     */
    private void playIndex(int i) {
        if (videos.isEmpty() || mMediaPlayer == null || mMediaPlayer2 == null) {
            return;
        }
        MediaPlayer currPlayer = (i%2)==0? mMediaPlayer : mMediaPlayer2;
        MediaPlayer bgPlayer = (i%2)!=0? mMediaPlayer : mMediaPlayer2;
        System.out.println("-------------- ");
        System.out.println("currPlayer " + getName(currPlayer));
        System.out.println("bgPlayer " + getName(bgPlayer));


        SurfaceView currVideoView = (i%2)==0? videoView : videoView2;
        SurfaceView bgVideoView = (i%2)==0? videoView2 : videoView;

        // Only the first call prepares the current player here; on later calls it was already
        // prepared as bgPlayer by the previous call. If every file failed to prepare, the list is
        // now empty and the modulo below would divide by zero, so the method returns.
        if (firstPlay) {
            firstPlay = false;
            currentIndex = i;
            prepare(currPlayer, videos.get(i%videos.size()));
            if (videos.isEmpty()) {
                return;
            }
        }
        play(currPlayer);
        // Prepare the next recording in the background player while the current one plays
        prepare(bgPlayer, videos.get((i+1)%videos.size()));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    public void setTimer(final MediaPlayer mp) {
        // A new Timer is made for each played recording and kept in mProgressTimer, which onStop
        // cancels.
        mProgressTimer = new Timer();
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                checkTime(mp);
            }
        };

        // With a 3000 ms duration the task fires at 2500 ms; a duration of 501 ms or less fires
        // after 1 ms.
        System.out.println("DURATION: " + mp.getDuration());
        // Fire shortly before the end so the next player can take over
        mProgressTimer.schedule(task, Math.max(mp.getDuration() - 500, 1));
    }

    private void checkTime(final MediaPlayer mp) {
        // Runs on the Timer's thread, so the player is paused here while the view update and the
        // next playIndex are posted to the UI thread.
        mp.pause();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showText(mp, "COMPLETED");
                System.out.println("On completion " + getName(mp));
                // The pre-increment advances currentIndex before the call, so the next index plays
                // on the other player, the one prepared in the background.
                playIndex(++currentIndex);
            }
        });
    }

    @Override
    protected void onStop() {
        // Releasing and clearing both players makes playIndex return until new players are built,
        // and resetting firstPlay makes the next start prepare its current player afresh.
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mMediaPlayer2 != null) {
            mMediaPlayer2.release();
            mMediaPlayer2 = null;
        }
        firstPlay = true;
        super.onStop();
    }
}
