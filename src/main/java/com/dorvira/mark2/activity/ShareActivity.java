/*
 * Builds the screen for sharing a track or recording and records the user's publish choices when
 * the screen closes. onCreate reads the item, caption and image extras, builds the subject, text
 * and link, and then sets up the per-app buttons and the toggles. The screen is "local" when a
 * filename extra was given: shares then carry a video file and show the public, Facebook and
 * Twitter toggles, otherwise they send text and the toggles are hidden. The app buttons send
 * ACTION_SEND intents narrowed to one matching package. Leaving through the menu or back calls
 * submit, which passes the public flag and the server-side sharing flags to the engine.
 */
package com.dorvira.mark2.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.sharing.TwitterManager;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import java.io.File;
import java.util.List;

public class ShareActivity extends BaseActivity {

    /**
     * Lower-case substrings matched against installed activities' package and class names.
     * TYPE_VINE is a bare word, so it matches any name that contains it.
     */
    private static String TYPE_FACEBOOK = "com.facebook.katana";
    private static String TYPE_TWITTER = "com.twitter.android";
    private static String TYPE_INSTAGRAM = "com.instagram.android";
    private static String TYPE_VINE = "vine";
    private static String TYPE_MESSENGER = "com.facebook.orca";
    @BindView(R.id.makePublicToggleButton)
    View makePublicToggleButton;
    @BindView(R.id.facebookToggleButton)
    View facebookToggleButton;
    @BindView(R.id.twitterToggleButton)
    View twitterToggleButton;
    @BindView(R.id.share_unavailable_text)
    View shareUnavailableText;
    @BindView(R.id.toggle_button_holder)
    View toggleButtonHolder;

    @BindView(R.id.facebookButton)
    View facebookButton;
    @BindView(R.id.twitterButton)
    View twitterButton;
    @BindView(R.id.vineButton)
    View vineButton;
    @BindView(R.id.messengerButton)
    View messengerButton;
    @BindView(R.id.instagramButton)
    View instagramButton;

    @BindView(R.id.video_still)
    ImageView videoStill;
    @BindView(R.id.video_desc)
    TextView videoDesc;
    /**
     * Which of these are set depends on the item type. A TrackBean sets mFilename but no link,
     * while a RecordingBean sets mShareLink and leaves mFilename null, so only a track with a
     * filename extra is local.
     */
    private String mShareSubject;
    private String mShareText;
    private String mShareLink;
    private String mFilename;
    private String mArtistName;
    private String mSongTitle;
    private boolean twitterSelected = false;
    private boolean facebookSelected = false;
    /**
     * The public toggle starts on, so the network toggles start enabled when the screen is local.
     */
    private boolean makePublicSelected = true;
    private String mStillPath;
    private String mCaption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        setupToolbar();

        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        // If the item is neither a TrackBean nor a RecordingBean, subject, text and title all stay
        // null.
        DorviRaDataBean itemData = (DorviRaDataBean) getIntent().getSerializableExtra(Constants.ITEM_DATA);
        mCaption = getIntent().getStringExtra(Constants.ITEM_NAME);
        mStillPath = getIntent().getStringExtra(Constants.ITEM_IMAGE);

        if (itemData instanceof TrackBean) {
            mSongTitle = ((TrackBean) itemData).song().title();
            mArtistName = ((TrackBean) itemData).song().artist().name();

            mShareSubject = getString(R.string.share_subject, mSongTitle, mArtistName, getString(R.string.share_hashtag));
            mShareText = getString(R.string.share_attached_recording_text, mSongTitle, getString(R.string.share_hashtag));
            mFilename = getIntent().getStringExtra(Constants.FILENAME_STR);
        } else if (itemData instanceof RecordingBean) {
            RecordingBean recording = (RecordingBean) itemData;
            mSongTitle = recording.track().song().title();
            mArtistName = recording.track().song().artist().name();
            // In test builds the link uses a sandbox base instead of the recording_url string
            // resource.
            if (MyApplication.IS_TEST) {
                mShareLink = "https://api-sandbox.example/recordings/" + recording.id();
            } else {
                mShareLink = getString(R.string.recording_url, recording.id());
            }

            boolean isMine = UserManager.isLoggedInUser(recording.user().id());

            mShareSubject = getString(R.string.share_subject, mSongTitle, mArtistName, getString(R.string.share_hashtag));
            // The user's own recordings always use the recording_url string resource, even in test
            // builds. Other users' recordings use mShareLink.
            mShareText = isMine ? getString(R.string.share_my_recording_text, // my recording
                    getString(R.string.recording_url, recording.id())) :
                    getString(R.string.share_recording_text, mShareLink);
        }

        ImageLoader.loadImage(this, videoStill, mStillPath);
        // If the caption extra is absent, the song title is shown instead.
        videoDesc.setText(Util.isNull(mCaption) ? mSongTitle : mCaption);

        // Visibility is set once from the installed apps, while button states are refreshed again
        // on every resume.
        updateButtonVisibility();
        refreshButtonStates();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Runs after returning from a login flow started by a toggle, and clears that toggle if
        // authentication did not complete.
        refreshButtonStates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        boolean doSuper = true;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_finish || id == android.R.id.home) {
            // Only the finish action passes save=true. Home also calls submit, but with
            // server-side sharing forced off, and the public flag is still sent.
            submit(id == R.id.action_finish);
            finish();
            // Local shares return to the feed after closing.
            if (isLocal()) {
                MyApplication.showFeed();
            }

            doSuper = false;
        }

        return doSuper ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back behaves like home: the details are submitted with no server-side sharing.
        submit(false);
    }

    private void submit(boolean save) {
        // Server-side sharing happens only for an explicit save, and only for the toggles still
        // selected after refreshButtonStates.
        boolean shareToFacebook = save && facebookSelected;
        boolean shareToTwitter = save && twitterSelected;

        if (shareToFacebook) {
            Analytics.sendScreenActionEvent("Share", "Type", "Facebook Server");
        }

        if (shareToTwitter) {
            Analytics.sendScreenActionEvent("Share", "Type", "Twitter Server");
        }

        // Runs on every exit path, whatever the save flag.
        DorviRaEngine.engine().uploadRecordingDetails(mFilename, makePublicSelected, shareToFacebook, shareToTwitter);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Intent Chooser related
    ///////////////////////////////////////////////////////////////////////////

    @OnClick(R.id.shareButton)
    protected void onShareButtonClick() {
        Analytics.sendScreenActionEvent("Share", "Type", "Others");
        // show chooser with all possible targets
        sendShareIntent(null);
    }

    @OnClick(R.id.vineButton)
    protected void onVineButtonClick() {
        Analytics.sendScreenActionEvent("Share", "Type", "Vine");
        // False means no installed activity matched the type, so the user is told the app is
        // missing.
        if (!sendShareIntent(TYPE_VINE)) {
            Util.showInfo(getString(R.string.x_not_installed, "Vine"));
        }
    }

    @OnClick(R.id.facebookButton)
    protected void onFacebookButtonClick() {
        Analytics.sendScreenActionEvent("Share", "Type", "Facebook");
        if (!sendShareIntent(TYPE_FACEBOOK)) {
            Util.showInfo(getString(R.string.x_not_installed, "Facebook"));
        }
    }

    @OnClick(R.id.twitterButton)
    protected void onTwitterButtonClick() {
        Analytics.sendScreenActionEvent("Share", "Type", "Twitter");
        if (!sendShareIntent(TYPE_TWITTER)) {
            Util.showInfo(getString(R.string.x_not_installed, "Twitter"));
        }
    }

    @OnClick(R.id.messengerButton)
    protected void onMessengerButtonClick() {
        Analytics.sendScreenActionEvent("Share", "Type", "Messenger");
        if (!sendShareIntent(TYPE_MESSENGER)) {
            Util.showInfo(getString(R.string.x_not_installed, "Facebook Messenger"));
        }
    }

    @OnClick(R.id.instagramButton)
    protected void onInstagramButtonClick() {
        Analytics.sendScreenActionEvent("Share", "Type", "Instagram");
        if (!sendShareIntent(TYPE_INSTAGRAM)) {
            Util.showInfo(getString(R.string.x_not_installed, "Instagram"));
        }
    }

    private boolean sendShareIntent(final String type) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type must match the one used in updateButtonVisibility, so that the same apps
        // resolve here as when the buttons were shown.
        shareIntent.setType(isLocal() ? "video/mp4" : "text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mShareSubject);
        // The text is the bare link only when type is the TYPE_FACEBOOK constant itself; every
        // other target gets mShareText.
        shareIntent.putExtra(Intent.EXTRA_TEXT, type == TYPE_FACEBOOK ? mShareLink : mShareText);
        if (!Util.isNull(mFilename)) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mFilename)));
        }

        // Restrict the intent to the first activity whose package or class name matches the requested type
        if (type != null) {
            boolean found = false;
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
            // If nothing resolves at all, matching is skipped and the chooser is still started, so
            // the method returns true.
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    // The first match wins. For example, TYPE_MESSENGER ("com.facebook.orca") does
                    // not contain "katana", so the Messenger app never matches the TYPE_FACEBOOK
                    // request.
                    if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                            info.activityInfo.name.toLowerCase().contains(type)) {
                        // setPackage limits the chooser to activities in that one package.
                        shareIntent.setPackage(info.activityInfo.packageName);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
        }

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
        return true;
    }

    private void updateButtonVisibility() {
        // Every button starts hidden and is shown only when a resolving package matches it, so a
        // button never stays visible for an app that is not installed.
        twitterButton.setVisibility(View.GONE);
        facebookButton.setVisibility(View.GONE);
        vineButton.setVisibility(View.GONE);
        messengerButton.setVisibility(View.GONE);
        instagramButton.setVisibility(View.GONE);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(isLocal() ? "video/mp4" : "text/plain");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName.toLowerCase();
                // The Twitter and Facebook buttons appear only for text shares. The else-if chain
                // lets each package reveal at most one button.
                if (!isLocal() && packageName.contains(TYPE_TWITTER)) {
                    twitterButton.setVisibility(View.VISIBLE);
                } else if (!isLocal() && packageName.contains(TYPE_FACEBOOK)) {
                    facebookButton.setVisibility(View.VISIBLE);
                } else if (packageName.contains(TYPE_VINE)) {
                    vineButton.setVisibility(View.VISIBLE);
                }  else if (packageName.contains(TYPE_MESSENGER)) {
                    messengerButton.setVisibility(View.VISIBLE);
                }  else if (packageName.contains(TYPE_INSTAGRAM)) {
                    instagramButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Toggle related
    ///////////////////////////////////////////////////////////////////////////

    @OnClick(R.id.twitterToggleButton)
    protected void onTwitterToggleClick() {
        // The flag flips first. If the user is not yet authenticated, login starts and the flag
        // stays flipped until the next refresh, which clears it unless login succeeded.
        twitterSelected = !twitterSelected;

        if (TwitterManager.isAuthenticated()) {
            refreshButtonStates();
        } else {
            Analytics.sendScreenActionEvent("Started Social Auth", "Type", "Twitter");
            TwitterManager.authenticate(this, null);
        }
    }

    @OnClick(R.id.makePublicToggleButton)
    protected void onMakePublicToggleClick() {
        // Turning the public toggle off makes refreshButtonStates clear both network selections.
        // Turning it back on does not restore them.
        makePublicSelected = !makePublicSelected;
        refreshButtonStates();
    }

    @OnClick(R.id.facebookToggleButton)
    protected void onFacebookToggleClick() {
        // Same flow as the Twitter toggle, but login goes through the application's Facebook login
        // screen.
        facebookSelected = !facebookSelected;

        if (DorviRaEngine.engine().facebookManager().isAuthenticated()) {
            refreshButtonStates();
        } else {
            Analytics.sendScreenActionEvent("Started Social Auth", "Type", "Facebook");
            MyApplication.showFacebookLogin();
        }
    }

    private void refreshButtonStates() {
        if (!isLocal()) {
            // Non-local shares have no server-side options, so the whole toggle row is hidden and
            // the selection flags are left untouched.
            toggleButtonHolder.setVisibility(View.GONE);
        } else {
            // The "unavailable" notice appears exactly when the recording is private, and the
            // network toggles are enabled only while it is public.
            shareUnavailableText.setVisibility(makePublicSelected ? View.GONE : View.VISIBLE);
            makePublicToggleButton.setSelected(makePublicSelected);
            twitterToggleButton.setEnabled(makePublicSelected);
            facebookToggleButton.setEnabled(makePublicSelected);

            // check whether we're authenticated with each network and thus able to share.
            boolean twitterAuthenticated = TwitterManager.isAuthenticated();
            boolean facebookAuthenticated = DorviRaEngine.engine().facebookManager().isAuthenticated();

            // A network's selection is forced off while the recording is private or the user is
            // not authenticated, so submit can never request a share it cannot perform.
            if (!makePublicSelected || !twitterAuthenticated) {
                twitterSelected = false;
            }
            if (!makePublicSelected || !facebookAuthenticated) {
                facebookSelected = false;
            }

            twitterToggleButton.setSelected(twitterSelected);
            facebookToggleButton.setSelected(facebookSelected);
        }
    }

    private boolean isLocal() {
        // Local means a filename extra was supplied, which only happens for a TrackBean item.
        return !Util.isNull(mFilename);
    }
}
