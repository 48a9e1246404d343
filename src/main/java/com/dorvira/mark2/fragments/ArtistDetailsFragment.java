/*
 * Shows one artist's name, profile text and image above an endless list of that artist's songs,
 * with a header that shrinks as the list scrolls. The ArtistBean travels in the fragment arguments
 * from newInstance and is wrapped in an Artist when the view is built. The list adapter fetches
 * songs from the artist page by page and adds each page as it arrives. Tapping a song fetches its
 * Track and passes the track's bean to MyApplication.recordSong, and ArtistDetailsAnimator sets
 * how the header's image, name and description move during the scroll.
 */
package com.dorvira.mark2.fragments;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.EndlessListAdapter;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.mark2.viewholder.SongViewHolder;
import com.dorvira.model.data.artist.Artist;
import com.dorvira.model.data.artist.ArtistBean;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.io.Analytics;

import it.valnetia.stikkyheader.core.StikkyHeaderBuilder;
import it.valnetia.stikkyheader.core.animator.AnimatorBuilder;
import it.valnetia.stikkyheader.core.animator.HeaderStikkyAnimator;

import java.util.List;

import rx.functions.Action1;

public class ArtistDetailsFragment extends BaseFragment {
    @BindView(R.id.listView) RecyclerView listView;
    @BindView(R.id.name) TextView mName;
    @BindView(R.id.desc) TextView mDesc;
    @BindView(R.id.image) ImageView mImageView;

    private Artist artistData;
    private SongListAdapter adapter;

    /**
     * The bean is stored as a Serializable under Constants.ITEM_DATA, so it stays with the
     * fragment's arguments when the fragment is recreated.
     */
    public static ArtistDetailsFragment newInstance(ArtistBean artistData) {
        ArtistDetailsFragment fragment = new ArtistDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(Constants.ITEM_DATA, artistData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist_details, container, false);
        // Binding must come before any use of listView, mName, mDesc or mImageView, which stay
        // null until then.
        ButterKnife.bind(this, view);
        artistData = new Artist((ArtistBean) getArguments().getSerializable(Constants.ITEM_DATA));

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);

        mName.setText(artistData.name());
        mDesc.setText(artistData.profile());
        // The profile text is set first, and its view is hidden only when Util.isNull reports the
        // profile; likewise the image loads only when Util.isNull does not report the URL.
        if (Util.isNull(artistData.profile())) {
            mDesc.setVisibility(View.GONE);
        }
        if (!Util.isNull(artistData.imageUrl())) {
            ImageLoader.loadImage(getActivity(), mImageView, artistData.imageUrl());
        }

        adapter = new SongListAdapter() {
            @Override
            public void loadMore(int page) {
                // toList gathers every song the fetch emits for this page into one list, so
                // addItems is called once per page; on error the adapter is put into its error
                // state instead.
                ObservableHelper.call(artistData.fetchAllSongsNew(page), ArtistDetailsFragment.this)
                                .toList()
                                .subscribe(new Action1<List<? extends Song>>() {
                                    @Override
                                    public void call(List<? extends Song> songs) {
                                        adapter.addItems(songs);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable e) {
                                        adapter.setError();
                                    }
                                });
            }
        };
        listView.setAdapter(adapter);
        // Pins the view with id header inside the inflated layout to the list's scroll, animates
        // it with ArtistDetailsAnimator and keeps it no shorter than min_height_header.
        StikkyHeaderBuilder.stickTo(listView).setHeader(R.id.header, (ViewGroup) view).animator(new ArtistDetailsAnimator()).minHeightHeaderDim(R.dimen.min_height_header).build();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendScreenViewEvent("Artist Detail");
    }

    /**
     * Inner and abstract: it uses the fragment's activity and strings, and leaves loadMore to the
     * instance built in onCreateView.
     */
    public abstract class SongListAdapter extends EndlessListAdapter<SongViewHolder, Song> {
        @Override
        protected SongViewHolder getEndlessViewHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(parent);
        }

        @Override
        protected void bindEndlessViewHolder(SongViewHolder holder, int position) {
            final Song songData = getItemAt(position);
            holder.mTitle.setText(songData.title());
            holder.mArtist.setText(songData.artistName());
            ImageLoader.loadImage(getActivity(), holder.mImage, songData.imageUrl());
            // songData is final, so the click listener uses the song bound at this position; a
            // failed track fetch only shows an info message.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObservableHelper.call(songData.fetchTrack(), ArtistDetailsFragment.this).subscribe(new Action1<Track>() {
                        @Override
                        public void call(Track track) {
                            MyApplication.recordSong(track.bean());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            Util.showInfo(getString(R.string.error_downloading_files_message));
                        }
                    });
                }
            });
        }
    }

    public class ArtistDetailsAnimator extends HeaderStikkyAnimator {
        @Override
        public AnimatorBuilder getAnimatorBuilder() {
            View image = getHeader().findViewById(R.id.image);
            View name = getHeader().findViewById(R.id.name);
            View nameHolder = getHeader().findViewById(R.id.nameHolder);
            View descView = getHeader().findViewById(R.id.desc);

            // Targets are in pixels converted from dp: the image scales to a 60 dp square at (10,
            // 10) dp, the name holder moves to (80, 15) dp, and the description fades to fully
            // transparent.
            final Rect imageSize = new Rect(0, 0, Util.dpToPx(60), Util.dpToPx(60));
            final Point imagePosition = new Point(Util.dpToPx(10), Util.dpToPx(10));

            final Point namePosition = new Point(Util.dpToPx(80), Util.dpToPx(15));

            AnimatorBuilder animatorBuilder = AnimatorBuilder.create()
                    .applyScale(image, imageSize)
                    .applyTranslation(image, imagePosition)
                    .applyTranslation(nameHolder, namePosition)
                    .applyFade(descView, 0f);
            return animatorBuilder;
        }
    }
}
