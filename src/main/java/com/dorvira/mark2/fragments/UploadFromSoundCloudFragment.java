/*
 * Runs the screen for importing a beat from the user's SoundCloud account into a chosen genre
 * pack. refresh decides which views are visible from three things: whether SoundCloudManager is
 * authenticated, whether a track has been selected, and whether the terms box is ticked. It runs
 * on resume, on logout, on every terms change and when a track is chosen. Login goes through
 * SoundCloudConnectActivity and, on success, opens the picker dialog, which reports back through
 * onTrackSelected because this fragment is its target. Upload sends the selected track's id and
 * the spinner's pack id to SongManager, then finishes the activity once the confirmation dialog is
 * dismissed.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.sharing.SoundCloudManager;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.SoundCloudConnectActivity;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.packs.Pack;
import com.dorvira.model.data.packs.PackManager;
import com.dorvira.model.data.song.SongManager;
import com.dorvira.model.io.Analytics;

import java.util.List;

import rx.Observer;

public class UploadFromSoundCloudFragment extends BaseFragment implements SoundCloudSelectionHandler {


    /**
     * Request code passed along with the target fragment when the picker dialog is shown.
     */
    public static final int SELECT_SC_TRACK = 0;
    /**
     * Marks the SoundCloud login result in onActivityResult; the picker dialog checks the same
     * value.
     */
    private static final int SOUNDCLOUD_LOGIN_REQUEST_CODE = 1;
    @BindView(R.id.selected_track_holder) ViewGroup trackHolder;
    @BindView(R.id.intro_text) TextView introText;
    @BindView(R.id.soundcloud_login_button) View soundcloudLoginButton;
    @BindView(R.id.soundcloud_logout_button) View soundcloudLogoutButton;
    @BindView(R.id.select_track_button) View selectTrackButton;
    @BindView(R.id.track_image) ImageView trackImage;
    @BindView(R.id.track_title) TextView trackTitle;
    @BindView(R.id.terms_checkbox) CheckBox termsCheckbox;
    @BindView(R.id.upload_terms) TextView uploadTerms;
    @BindView(R.id.next_button) Button uploadButton;
    @BindView(R.id.i_agree) TextView iAgreeText;
    @BindView(R.id.genre_holder) View genreHolder;
    @BindView(R.id.genre_spinner) Spinner genreSpinner;

    /**
     * The track chosen in the picker. It is null until one is selected and again after logout, and
     * refresh bases most of the layout on it.
     */
    private SoundCloudManager.SoundCloudTrack selectedTrack;

    public UploadFromSoundCloudFragment() {
        // Required empty public constructor
    }

    public static UploadFromSoundCloudFragment newInstance() {
        UploadFromSoundCloudFragment fragment = new UploadFromSoundCloudFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_upload_from_soundcloud, container, false);
        ButterKnife.bind(this, v);
        // Ticking or unticking the terms re-runs refresh, which enables upload only when a track
        // is selected and the box is checked.
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refresh();
            }
        });
        // The agreement label toggles the box, and that toggle in turn fires the listener above.
        iAgreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsCheckbox.toggle();
            }
        });

        // toList gathers every fetched pack into one list, so the spinner adapter is set once,
        // after the whole fetch completes; a failure prints the trace and shows the genres error
        // instead.
        ObservableHelper.call(PackManager.fetchPacks(), this).toList().subscribe(new Observer<List<? extends Pack>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Util.showInfo(getString(R.string.genres_error));
            }

            @Override
            public void onNext(List<? extends Pack> packs) {
                // The unchecked cast narrows the wildcard list to List<Pack> for the adapter,
                // which only reads from it.
                genreSpinner.setAdapter(new GenresAdapter(getActivity(), (List<Pack>) packs));
            }
        });

        addTermsLink();

        return v;
    }

    protected void addTermsLink(){
        final String termsLinkText = getString(R.string.pref_terms);
        // The link text is appended after a space, so the span covers exactly the last
        // termsLinkText.length() characters. For example, a 20-character lead, a space and a
        // 5-character link make 26 characters, with the span running from 21 to 26.
        SpannableString text = new SpannableString(getString(R.string.upload_terms) + " " + termsLinkText);
        final ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Analytics.sendScreenActionEvent("T&C");
                // Tapping the link shows the engine's terms URL in a WebView inside an alert
                // dialog with an OK button.
                WebView webView = new WebView(getActivity());
                webView.loadUrl(DorviRaEngine.engine().termsUrl());
                new AlertDialog.Builder(getActivity()).setView(webView).setPositiveButton(android.R.string.ok, null).show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The span draws itself underlined and bold; because super is not called, the
                // default link colour is not applied.
                ds.setUnderlineText(true);
                ds.setFakeBoldText(true);
            }
        };
        text.setSpan(linkSpan, text.length() - termsLinkText.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not route touches to the ClickableSpan,
        // and the link would not respond.
        uploadTerms.setMovementMethod(LinkMovementMethod.getInstance());
        uploadTerms.setText(text);
    }

    @OnClick({R.id.select_track_button, R.id.change_track_button})
    protected void onSelectClick() {
        showDialog();
    }

    @OnClick(R.id.soundcloud_login_button)
    protected void onSoundcloudLoginClick() {
        Analytics.sendScreenActionEvent("SoundCloud Connect");
        Intent intent = new Intent(getActivity(), SoundCloudConnectActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses the connect activity if it is already on top instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
        // The result comes back to onActivityResult under SOUNDCLOUD_LOGIN_REQUEST_CODE.
        startActivityForResult(intent, SOUNDCLOUD_LOGIN_REQUEST_CODE);
    }

    @OnClick(R.id.soundcloud_logout_button)
    protected void onSoundcloudLogoutClick() {
        // Clearing the selection along with the session makes refresh fall back to the logged-out
        // layout.
        SoundCloudManager.logout();
        selectedTrack = null;
        refresh();
    }

    @OnClick(R.id.next_button)
    protected void onUploadClick() {

        // The item id comes from GenresAdapter.getItemId, so the leading none row gives 0 and any
        // other row gives its pack's id.
        long packId = genreSpinner.getSelectedItemId();
        // refresh enables this button only when selectedTrack is non-null and the terms box is
        // checked.
        Analytics.sendScreenActionEvent("Import Beat", "Beat Id", selectedTrack.id);
        // A value from the import shows a confirmation whose dismissal finishes the host activity;
        // an error is sent to Analytics and shown in an alert, and the screen stays open.
        ObservableHelper.call(SongManager.addFromSoundCloud(selectedTrack.id, packId), this).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Analytics.sendError("SoundCloud Import", e.toString());
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_importing_beat))
                        .setPositiveButton(android.R.string.ok, null)
                        .setMessage(getString(R.string.error_importing_beat_desc))
                        .create().show();
            }

            @Override
            public void onNext(Boolean success) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.importing_beat))
                        .setPositiveButton(android.R.string.ok, null)
                        .setMessage(getString(R.string.importing_beat_desc))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        })
                        .create().show();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up a session that started or ended elsewhere, for
        // example after returning from the connect activity.
        refresh();
    }

    private void refresh() {
        // Logged out: only the intro text and the login button stay visible.
        if (!SoundCloudManager.isAuthenticated()) {
            introText.setText(R.string.connect_to_soundcloud);
            selectTrackButton.setVisibility(View.GONE);
            trackHolder.setVisibility(View.GONE);
            soundcloudLogoutButton.setVisibility(View.GONE);
            soundcloudLoginButton.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.GONE);
            uploadTerms.setVisibility(View.GONE);
            termsCheckbox.setVisibility(View.GONE);
            iAgreeText.setVisibility(View.GONE);
            genreHolder.setVisibility(View.GONE);
        } else {
            introText.setText(getString(R.string.logged_in_as_x, SoundCloudManager.userName()));
            soundcloudLogoutButton.setVisibility(View.VISIBLE);
            soundcloudLoginButton.setVisibility(View.GONE);
            // No track yet: only the select button shows, and the terms box is unchecked, so a
            // later selection starts with upload disabled.
            if (selectedTrack == null){
                trackHolder.setVisibility(View.GONE);
                selectTrackButton.setVisibility(View.VISIBLE);
                termsCheckbox.setVisibility(View.GONE);
                termsCheckbox.setChecked(false);
                uploadTerms.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
                iAgreeText.setVisibility(View.GONE);
                genreHolder.setVisibility(View.GONE);
            } else {
                selectTrackButton.setVisibility(View.GONE);
                trackHolder.setVisibility(View.VISIBLE);
                // With a track: the select button gives way to the track's image and title, plus
                // the genre, terms and upload controls.
                ImageLoader.loadImage(getContext(), trackImage, selectedTrack.imgUrl);
                trackTitle.setText(selectedTrack.title);
                uploadButton.setVisibility(View.VISIBLE);
                iAgreeText.setVisibility(View.VISIBLE);
                genreHolder.setVisibility(View.VISIBLE);
                termsCheckbox.setVisibility(View.VISIBLE);
                uploadTerms.setVisibility(View.VISIBLE);
            }
            // This runs in both authenticated branches. For example, a track that is chosen while
            // the box is unchecked leaves the button visible but disabled.
            uploadButton.setEnabled(selectedTrack != null && termsCheckbox.isChecked());
        }
    }

    void showDialog() {
        DialogFragment newFragment = new UploadFromSoundCloudDialogFragment();
        // Making this fragment the target is what lets the dialog cast it to
        // SoundCloudSelectionHandler and call onTrackSelected.
        newFragment.setTargetFragment(this, SELECT_SC_TRACK);
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onTrackSelected(SoundCloudManager.SoundCloudTrack track) {
        selectedTrack = track;
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case SOUNDCLOUD_LOGIN_REQUEST_CODE:
                // After a successful login the picker opens straight away; any other result shows
                // the sign-in error.
                if (resultCode == Activity.RESULT_OK)
                    showDialog();
                else
                    Util.showInfo(getString(R.string.soundcloud_signin_error));
                break;
        }
    }


    /**
     * Spinner adapter with a none entry at position 0 and the packs shifted up by one after it. It
     * keeps no strings of its own; it overrides getItem, getItemId and getCount instead.
     */
    private class GenresAdapter extends ArrayAdapter<String> {

        List<Pack> items;

        public GenresAdapter(Context context, List<Pack> items) {
            super(context, android.R.layout.simple_spinner_item);
            this.items = items;
        }


        @Override
        public String getItem(int position) {
            // Position 0 is the none label and position n is pack n-1, so three packs give a
            // spinner of four rows.
            return position == 0 ? "<none>" : items.get(position - 1).name();
        }

        @Override
        public long getItemId(int position) {
            // The none row reports id 0, which onUploadClick passes on as the pack id.
            return position == 0 ? 0 : items.get(position - 1).id();
        }

        @Override
        public int getCount() {
            // The extra 1 accounts for the none row, so an empty pack list still gives one row.
            return items.size() + 1;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);

        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call inflates a fresh row from item_spinner_genre and ignores convertView, so
            // the closed spinner and its dropdown share the same row layout.
            View row = inflater.inflate(R.layout.item_spinner_genre, parent, false);

            TextView label = (TextView) row.findViewById(R.id.name);
            label.setText(getItem(position));

            return row;
        }
    }

}
