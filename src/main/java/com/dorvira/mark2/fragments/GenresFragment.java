/*
 * Shows the available packs as a two-column grid of image tiles and reports which one the user
 * taps. When ADD_BEAT_ENABLED is set, position 0 is an extra tile that opens the add-beat screen,
 * and every later position maps to the pack one index lower. onCreateView calls fetchPacks, which
 * gathers all emitted packs into one list and installs a new adapter for it. The host activity
 * must implement GenreListener, which onAttach checks, and it receives the bean of the tapped
 * pack.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.mark2.viewholder.GenreItemViewHolder;
import com.dorvira.model.data.packs.Pack;
import com.dorvira.model.data.packs.PackBean;
import com.dorvira.model.data.packs.PackManager;
import com.dorvira.model.io.Analytics;

import java.util.List;

import rx.Observer;

public class GenresFragment extends BaseFragment {

    /**
     * The host activity implements this; it is called with the bean of the pack whose tile was
     * tapped.
     */
    public interface GenreListener {
        void showGenreSelected(PackBean pack);
    }

    /**
     * Read once when the class loads, so every instance and adapter uses the value returned at
     * that moment.
     */
    private static boolean ADD_BEAT_ENABLED = DorviRaEngine.engine().addBeatEnabled();

    private GenreListener mCallback;
    private RecyclerView mListView;

    public GenresFragment() {
    }

    public static GenresFragment newInstance() {
        return new GenresFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a clear message, not
            // later on the first tap.
            mCallback = (GenreListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GenreListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendScreenViewEvent("Genres");
        // Set on every resume so the title is restored whenever the fragment comes back to the
        // foreground.
        getActivity().setTitle(R.string.title_activity_genres);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_genres, container, false);

        mListView = (RecyclerView)rootView.findViewById(R.id.listView);

        // Two columns, one tile per cell.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        mListView.setLayoutManager(layoutManager);

        // Runs on every view creation, so a recreated view triggers a new fetch.
        fetchPacks();
        return rootView;
    }

    public void fetchPacks() {
        // toList buffers every emitted pack until the source completes, so onNext fires once with
        // the whole list, which is empty if no packs were emitted.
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
            public void onNext(List<? extends Pack> genres) {
                // A fresh adapter replaces any earlier one, so a repeated fetch redraws the grid
                // from the new list.
                mListView.setAdapter(new GenresListAdapter((List) genres));
            }
        });
    }

    public class GenresListAdapter extends RecyclerView.Adapter<GenreItemViewHolder> {
        private List<Pack> mDataset;

        public GenresListAdapter(List<Pack> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public GenreItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GenreItemViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(GenreItemViewHolder holder, int position) {
            // Position 0 is the add-beat tile only while the flag is on; otherwise it is the first
            // pack.
            if (ADD_BEAT_ENABLED && position == 0) {
                ImageLoader.loadImage(getContext(), holder.mImageView, "https://media.example/packs/0.jpg");
                holder.mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.sendScreenActionEvent("New Beat");
                        MyApplication.showAddBeat();
                    }
                });
            } else {
                // Positions after the extra tile are shifted back by one, e.g. with the flag on
                // and 3 packs, position 2 shows mDataset index 1.
                final Pack itemData = mDataset.get(ADD_BEAT_ENABLED ? position-1 : position);

                ImageLoader.loadImage(getContext(), holder.mImageView, itemData.bean().imageUrl());
                // Holders are recycled, so each bind sets its own listener to replace the one left
                // from an earlier position.
                holder.mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.sendScreenActionEvent("Choose Pack", "Pack", itemData.name());
                        mCallback.showGenreSelected(itemData.bean());
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One more item than there are packs when the extra tile is shown, e.g. 3 packs give 4
            // tiles.
            return (ADD_BEAT_ENABLED ? mDataset.size()+1 : mDataset.size());
        }
    }
}
