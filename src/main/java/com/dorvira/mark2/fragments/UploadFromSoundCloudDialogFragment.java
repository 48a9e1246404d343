/*
 * A title-less dialog that, on each resume, asks SoundCloudManager for the signed-in user's tracks
 * and shows them in a vertical list, or shows an empty-state text when there are none. The inner
 * adapter greys out tracks that are in an unsupported format, unavailable or still processing, and
 * makes only fully usable rows clickable. Clicking such a row passes the track to the target
 * fragment, which must implement SoundCloudSelectionHandler, and closes the dialog. If the user is
 * not authenticated when the dialog resumes, it dismisses itself at once.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvira.android.sharing.SoundCloudManager;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.mark2.viewholder.SoundCloudTrackViewHolder;
import com.trello.rxlifecycle.components.support.RxDialogFragment;

import java.util.List;

import rx.Observer;

public class UploadFromSoundCloudDialogFragment extends RxDialogFragment {

    private static final int SOUNDCLOUD_LOGIN_REQUEST_CODE = 1;

    @BindView(R.id.list) RecyclerView trackList;
    @BindView(R.id.no_beats_text) TextView noBeatsText;

    public UploadFromSoundCloudDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_upload_from_soundcloud_dialog, container, false);
        // This fills trackList and noBeatsText from the inflated view, so it must run before the
        // layout manager is set, since trackList is null until then.
        ButterKnife.bind(this, v);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        trackList.setLayoutManager(layoutManager);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a SoundCloud session there is nothing to list, so the dialog closes itself
        // instead of loading tracks.
        if (!SoundCloudManager.isAuthenticated()) {
            dismiss();
        } else {
            // The fetch repeats on every resume, and each onNext replaces the list's adapter with
            // a new one built from the received tracks.
            ObservableHelper.call(SoundCloudManager.getUserTracks(), this).subscribe(new Observer<List<SoundCloudManager.SoundCloudTrack>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(List<SoundCloudManager.SoundCloudTrack> soundCloudTracks) {
                    // An empty result, such as a user with 0 uploaded tracks, swaps the list for
                    // the no-beats message; otherwise the message is hidden and a fresh adapter is
                    // attached.
                    if (soundCloudTracks.size() == 0) {
                        noBeatsText.setVisibility(View.VISIBLE);
                        trackList.setVisibility(View.GONE);
                    } else {
                        noBeatsText.setVisibility(View.GONE);
                        trackList.setVisibility(View.VISIBLE);
                        trackList.setAdapter(new SoundCloudListAdapter(soundCloudTracks));
                    }
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requesting the no-title feature removes the dialog's title bar; the window feature has
        // to be requested here, before the dialog's content is set up.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Only the login request code is handled; a result other than RESULT_OK shows the
            // sign-in error message.
            case SOUNDCLOUD_LOGIN_REQUEST_CODE:
                if (resultCode != Activity.RESULT_OK)
                    Util.showInfo(getString(R.string.soundcloud_signin_error));
              break;
        }
    }

    /**
     * Adapter over the track list it is given; it keeps that list and reads from it on every bind
     * and count.
     */
    private class SoundCloudListAdapter extends RecyclerView.Adapter<SoundCloudTrackViewHolder> {

        private List<SoundCloudManager.SoundCloudTrack> list;

        public SoundCloudListAdapter(List<SoundCloudManager.SoundCloudTrack> soundCloudTracks) {
            this.list = soundCloudTracks;
        }

        @Override
        public SoundCloudTrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SoundCloudTrackViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(SoundCloudTrackViewHolder holder, int position) {

            final SoundCloudManager.SoundCloudTrack track = list.get(position);
            holder.mTitle.setText(track.title);
            ImageLoader.loadImage(getContext(), holder.mImage, track.imgUrl);

            // Rows are recycled, so any click listener left by a previous track is cleared first;
            // only rows that reach the final branch get a new one.
            holder.itemView.setOnClickListener(null);
            // The checks run in a fixed order (format, then availability, then processing), so a
            // track that fails several shows only the first reason.
            if (!track.isSupportedFormat()) {
                setAvailable(holder, false, R.string.unsupported_format);
            } else if (!track.isAvailable()) {
                setAvailable(holder, false, R.string.unavailable);
            } else if (!track.isProcessed())
                setAvailable(holder, false, R.string.processing);
            else {
                setAvailable(holder, true, -1);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target fragment is cast to SoundCloudSelectionHandler, so whoever
                        // shows this dialog must first set a target that implements it.
                        SoundCloudSelectionHandler handler = (SoundCloudSelectionHandler) getTargetFragment();
                        handler.onTrackSelected(track);
                        dismiss();
                    }
                });
            }
        }

        private void setAvailable(SoundCloudTrackViewHolder holder, boolean available, int text) {
            holder.mFormat.setVisibility(available ? View.GONE : View.VISIBLE);
            // A non-positive text id, such as the -1 passed for usable tracks, clears the label
            // instead of looking up a string resource.
            holder.mFormat.setText((text > 0) ? getString(text) : "");
            // Unusable rows are drawn at half opacity and usable ones fully opaque, which also
            // resets a recycled row that had been faded.
            holder.itemView.setAlpha(available ? 1.0f : 0.5f);
        }

        @Override
        public int getItemCount() {

            return list.size();
        }
    }
}
