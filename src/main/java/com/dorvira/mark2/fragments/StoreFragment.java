/*
 * Lists the songs of one pack, given as a PackBean argument, in a RecyclerView whose adapter loads
 * them page by page. Each row shows a title, an artist and a cover image, starts a track download
 * and recording when tapped, and has a preview play/pause toggle. The adapter holds at most one
 * SongPreviewPlayer: starting a preview stops the current one, and the player's stop callback
 * clears it and redraws the list. The fragment's onStop stops any preview, which relies on
 * onCreateView having created the adapter.
 */
package com.dorvira.mark2.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.EndlessListAdapter;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.viewholder.SongViewHolder;
import com.dorvira.model.data.packs.Pack;
import com.dorvira.model.data.packs.PackBean;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.record.SongPreviewPlayer;

import java.util.List;

import rx.Observer;
import rx.functions.Action1;

public class StoreFragment extends BaseFragment {
  @BindView(R.id.store_popular) RecyclerView mListView;
  private Pack mPackData;
  private SongAdapter adapter;
 
  /**
   * The PackBean goes into the arguments bundle as a Serializable, so it survives fragment
   * recreation; onCreateView rebuilds the Pack from it.
   */
  public static StoreFragment newInstance(PackBean itemData) {
    StoreFragment fragment = new StoreFragment();
    Bundle args = new Bundle();
    args.putSerializable(Constants.ITEM_DATA, itemData);
    fragment.setArguments(args);
    return fragment;
  }
 
  public StoreFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View layout = inflater.inflate(R.layout.fragment_store, container, false);

    ButterKnife.bind(this, layout);

    // Requires the arguments bundle that newInstance sets; the fragment has no other way to
    // receive its pack.
    mPackData = new Pack((PackBean)getArguments().getSerializable(Constants.ITEM_DATA));

    getActivity().setTitle(mPackData.name());

    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    mListView.setLayoutManager(mLayoutManager);

    // Builds a new adapter each time the view is created, which discards any rows loaded earlier.
    fetchPackTracks();

    return layout;
  }

  @Override
  public void onStop(){
    super.onStop();
    // Stops a running preview when the fragment leaves the screen.
    adapter.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    Analytics.sendScreenViewEvent("Songs");
  }

  /**
   * Abstract so that fetchPackTracks can supply loadMore through an anonymous subclass.
   */
  public abstract class SongAdapter extends EndlessListAdapter<SongViewHolder, Song> {
    /**
     * The single active preview player, or null. The play handler replaces it, and its stop
     * callback nulls it.
     */
    SongPreviewPlayer player;

    public SongAdapter(String noItemsText) {
      super(noItemsText);
    }

    @Override
    public SongViewHolder getEndlessViewHolder(ViewGroup parent, int viewType) {
      return new SongViewHolder(parent);
    }

    @Override
    public void bindEndlessViewHolder(final SongViewHolder holder, int position) {
      final Song itemData = getItemAt(position);

      // Alternate row colors
      holder.itemView.setBackgroundColor(
        ContextCompat.getColor(
          getActivity(), 
          position % 2 == 0 ? R.color.list_even : R.color.list_odd));

      holder.mTitle.setText(itemData.bean().title());
      holder.mArtist.setText(itemData.bean().artistName());

      ImageLoader.loadImage(getActivity(), holder.mImage, itemData.bean().coverUrl());

      // Tapping the row fetches the song's track. On success the track's bean goes to
      // MyApplication.recordSong; on failure an error dialog is shown and the song id is reported.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Analytics.sendScreenActionEvent("Choose Song", "Song", itemData.bean().title());

          ObservableHelper.call(itemData.fetchTrack(), StoreFragment.this)
          .subscribe(new Observer<Track>() {
            public void onCompleted() {}
            public void onError(Throwable throwable) {
              (new android.support.v7.app.AlertDialog.Builder(getActivity()))
                     .setTitle(getString(R.string.error))
                     .setPositiveButton(android.R.string.ok, null)
                     .setMessage(getString(R.string.error_downloading_files_message))
                     .create()
                     .show();
                Analytics.sendError("Fetch track", "" + itemData.id());
            }
            public void onNext(final Track track) {
                MyApplication.recordSong(track.bean()); 
            }
          });
        }
      });

      // Rows are recycled, so every bind hides the spinner and recomputes play/pause from the
      // player below.
      holder.mLoadingAnimation.setVisibility(View.GONE); 

      // Only the row whose media URL the player is playing shows pause; every other row shows
      // play.
      if (player != null && player.isPlayingUrl(itemData.mediaUrl())) {
        holder.mPauseButton.setVisibility(View.VISIBLE);
        holder.mPlayButton.setVisibility(View.GONE);
      } else {
        holder.mPauseButton.setVisibility(View.GONE);
        holder.mPlayButton.setVisibility(View.VISIBLE);
      }

      holder.mPlayButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Calls the adapter's onStop, which stops any current player before a new one is
          // created.
          onStop(); // Stop any player currently playing

          Analytics.sendScreenActionEvent("Preview Song", "Song", itemData.bean().title());

          // Shows only the spinner until the new player reports onPlay. The notifyDataSetChanged
          // that follows rebinds this row, which hides the spinner and shows pause because
          // isPlayingUrl now matches.
          holder.mLoadingAnimation.setVisibility(View.VISIBLE);
          holder.mPauseButton.setVisibility(View.GONE);
          holder.mPlayButton.setVisibility(View.GONE);

          player = new SongPreviewPlayer(itemData.mediaUrl(), new SongPreviewPlayer.PreviewPlayerListener() {
                  public void onPlay() {
                    notifyDataSetChanged();
                  }
                  // Destroys and drops the player before redrawing, so the rebind shows play on
                  // every row.
                  public void onStop() {
                    player.destroy();
                    player = null;
                    notifyDataSetChanged();
                  }
                });
        }
      });

      holder.mPauseButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            // Pause takes the same stop path that starting another preview uses.
            onStop();
        }
      });
    }

    /**
     * Does nothing when no preview player exists.
     */
    public void onStop(){
      if (player != null) {
        player.stop();
      }
    }
  }

  public void fetchPackTracks() {
    adapter = new SongAdapter(getString(R.string.no_tracks)) {
        @Override
        public void loadMore(int page) {
            // Fetches one page and collects its emitted songs into one list, so addItems receives
            // the whole page at once; an empty page arrives as an empty list.
            ObservableHelper.call(mPackData.fetchPackSongs(page), StoreFragment.this)
                    .toList()
                    .subscribe(new Action1<List<? extends Song>>() {
                           public void call(final List<? extends Song> newSongs) {
                               adapter.addItems(newSongs);
                           }
                         }, new Action1<Throwable>() {
                           public void call(Throwable throwable) {
                               // Marks the adapter as failed before showing the dialog; the
                               // analytics entry records which page number failed.
                               adapter.setError();
                               (new AlertDialog.Builder(getActivity()))
                                      .setTitle(getString(R.string.error))
                                      .setPositiveButton(android.R.string.ok, null)
                                      .setMessage(getString(R.string.error_downloading_files_message))
                                      .create()
                                      .show();
                               Analytics.sendError("Fetch pack songs", "" + page);
                           }
                         });
        }
    };

    mListView.setAdapter(adapter);
  }
}
