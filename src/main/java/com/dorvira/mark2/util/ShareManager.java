/*
 * Opens the system share chooser for a recording, either as text with a link to a published
 * recording or with a local video file attached. Both public overloads build localized subject and
 * body strings from the song title and artist, then pass them to sendIntent. sendIntent picks the
 * MIME type and adds the file stream only when a filename is given.
 */
package com.dorvira.mark2.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.data.user.UserManager;

import java.io.File;

/**
 * Helper to share recordings on social networks
 */
public class ShareManager {

    /**
     * This overload shares a link rather than a file, so it passes a null filename. In test builds
     * the link uses a fixed test prefix plus the recording id instead of the recording_url
     * resource.
     */
    public static void displayShareDialog(Activity context, RecordingBean recordingBean) {
        String recordingTitle = recordingBean.name();
        String songTitle = recordingBean.track().song().title();
        String artistName = recordingBean.track().song().artist().name();
        String shareLink;
        if (MyApplication.IS_TEST) {
            shareLink = "https://api-sandbox.appservice.example/recordings/" + recordingBean.id();
        } else {
            shareLink = context.getString(R.string.recording_url, recordingBean.id());
        }

        // The message wording depends on whether the recording belongs to the logged-in user.
        boolean isMine = UserManager.isLoggedInUser(recordingBean.user().id());
        String shareSubject = context.getString(R.string.share_subject, songTitle, artistName, context.getString(R.string.share_hashtag));
        String shareMessage = isMine ?
                context.getString(R.string.share_my_recording_text, shareLink) :
                context.getString(R.string.share_recording_text, shareLink);

        sendIntent(
                context,
                context.getString(R.string.share_x, recordingTitle),
                shareSubject,
                shareMessage,
                null
        );
    }

    /**
     * This overload attaches a local file, so the body text carries the song title and hashtag
     * instead of a link.
     */
    public static void displayShareDialog(Activity context, String recordingFilename, TrackBean track) {
        String songTitle = track.song().title();
        String artistName = track.song().artist().name();
        String shareSubject = context.getString(R.string.share_subject, songTitle, artistName, context.getString(R.string.share_hashtag));
        String shareText = context.getString(R.string.share_attached_recording_text, songTitle, context.getString(R.string.share_hashtag));

        sendIntent(
                context,
                context.getString(R.string.share_title),
                shareSubject,
                shareText,
                recordingFilename
        );
    }

    private static void sendIntent(Activity context,
                                   String dialogTitle,
                                   String shareSubject,
                                   String shareText,
                                   String filename) {

        // Util.isNull treats null, an empty string, and the text "null" in any letter case all as
        // "no file". Only a real filename switches the intent to video/mp4.
        boolean attachVideo = !Util.isNull(filename);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType(attachVideo ? "video/mp4" : "text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        if (attachVideo) {
            // A file Uri is built from the raw path, so the filename must be an absolute path to a
            // file that other apps can read.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
        }
        context.startActivity(Intent.createChooser(shareIntent, dialogTitle));
    }
}
