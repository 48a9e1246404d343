/*
 * Plays a song preview from a URL with the platform MediaPlayer, starting playback as soon as
 * asynchronous preparation finishes and telling a listener when playback begins and ends. A
 * failure while setting up the player is remembered so stop skips the player but still notifies
 * the listener.
 */
package com.dorvira.model.record;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class SongPreviewPlayer {
    String mMediaUrl;
    MediaPlayer player;
    PreviewPlayerListener mListener;
    /**
     * Set when any step of construction throws, such as setDataSource rejecting the URL.
     */
    private boolean mSetupFailed;

    public SongPreviewPlayer(String mediaUrl, PreviewPlayerListener listener) {
        mMediaUrl = mediaUrl;
        mListener = listener;
        try {

        player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(mediaUrl);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mListener.onStop();
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mListener.onPlay();
                    player.start();
                }
            });
                player.prepareAsync();

        } catch (Exception e) {
            mSetupFailed = true;
        }
    }


    public void stop () {
        if (!mSetupFailed) {
            player.stop();
        }
        mListener.onStop();
    }

    /**
     * Compares by exact string equality with the URL given at construction; the argument must not
     * be null.
     */
    public boolean isPlayingUrl(String mediaFilename) {
        return mediaFilename.equals(mMediaUrl);
    }

    public void destroy() {
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
    }


    public static abstract class PreviewPlayerListener {
        public abstract void onPlay();
        public abstract void onStop();
    }
}
