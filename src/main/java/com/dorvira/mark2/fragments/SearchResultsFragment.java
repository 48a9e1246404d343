/*
 * Shows paged search results of one kind (users, songs, hashtags or artists) in a RecyclerView.
 * newInstance stores the query and kind in the fragment arguments, and onCreateView reads them
 * back to install one adapter. Each adapter's loadMore fetches a page and subscribes an observer
 * that appends the page to the shared mAdapter. Each user, song and artist search makes a new
 * SearchObserver through createObserver, which cancels the one it replaces. After each page,
 * updateCount tells the hosting activity the running total, if the activity implements
 * SearchResultsListener. The song adapter also owns a preview player, which the fragment's onStop
 * stops.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.dorvira.mark2.adapter.RecordingAdapter;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.mark2.viewholder.ArtistViewHolder;
import com.dorvira.mark2.viewholder.SongViewHolder;
import com.dorvira.mark2.viewholder.UserViewHolder;
import com.dorvira.mark2.viewholder.ViewHolderBase;
import com.dorvira.model.data.artist.Artist;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingManager;
import com.dorvira.model.data.search.SearchManager;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.record.SongPreviewPlayer;

import java.util.List;

import rx.Observer;

public class SearchResultsFragment extends BaseFragment {

    private String mSearchStr;
    private SearchType mSearchType;
    private EndlessListAdapter mAdapter;

    @BindView(R.id.search_results)
    RecyclerView resultsView;

    /**
     * The type is stored as its ordinal and mapped back with SearchType.values() in onCreateView.
     * Reordering the enum constants would therefore change which search that stored arguments
     * start.
     */
    public static SearchResultsFragment newInstance(String searchStr, SearchType searchType) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString(Constants.SEARCH_STR, searchStr);
        args.putInt(Constants.SEARCH_TYPE, searchType.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_search_results, container, false);
        // Must run before resultsView is used below, because binding is what assigns that field.
        ButterKnife.bind(this, fragmentView);

        LinearLayoutManager rlm = new LinearLayoutManager(getActivity());
        resultsView.setLayoutManager(rlm);

        mSearchStr = getArguments().getString(Constants.SEARCH_STR);
        // The index comes from the ordinal written by newInstance. For example, 1 gives SONG with
        // the current order, and a value outside 0..3 would throw ArrayIndexOutOfBoundsException.
        mSearchType = SearchType.values()[getArguments().getInt(Constants.SEARCH_TYPE)];

        // Each of the four SearchType constants has a branch, so every valid type installs an
        // adapter.
        if (mSearchType == SearchType.SONG) {
            searchSongs();
        } else if (mSearchType == SearchType.USER) {
            searchUsers();
        } else if (mSearchType == SearchType.HASHTAG) {
            searchHashtag();
        } else if (mSearchType == SearchType.ARTIST) {
            searchArtists();
        }

        return fragmentView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Of these adapters, only the song adapter holds a preview player, so it is the only one
        // that needs stopping when the fragment stops.
        if (mAdapter instanceof SongResultsAdapter) {
            ((SongResultsAdapter)mAdapter).onStop();
        }
    }

    public enum SearchType {
        USER,
        SONG,
        HASHTAG,
        ARTIST
    };

    /**
     * The observer used by the latest user, song or artist search. createObserver replaces it.
     */
    private SearchObserver mResultObserver;

    private class SearchObserver implements Observer<List<? extends SearchResult>> {
        // Set once a newer search replaces this observer, so late results are ignored
        private boolean mCancelled = false;
        public SearchObserver() { }
        public void cancel() {
            mCancelled = true;
        }

        @Override public void onCompleted() { }
        @Override
        public void onError(Throwable e) {
            // A cancelled observer neither shows the message nor marks the adapter as failed, so a
            // replaced search cannot affect the adapter now on screen.
            if (!mCancelled) {
                Util.showInfo(getString(R.string.search_error));
                mAdapter.setError();
            }
        }

        @Override
        public void onNext(List<? extends SearchResult> items) {
            if (!mCancelled) {
                mAdapter.addItems(items);
            }
        }
    }

    /**
     * Cancels the previous observer before creating a new one, so results from that search's
     * pending requests are ignored in onNext and onError.
     */
    private SearchObserver createObserver() {
        if (mResultObserver != null) {
            mResultObserver.cancel();
        }
        mResultObserver = new SearchObserver();
        return mResultObserver;
    }

    private void searchSongs() {
        final SearchObserver observer = createObserver();
        // Every loadMore call subscribes the same observer captured above, so each page is
        // appended to this adapter through SearchObserver.onNext.
        mAdapter = new SongResultsAdapter(SearchResultsFragment.this) {
            @Override
            public void loadMore(int page) {
                ObservableHelper
                        .call(SearchManager.search(mSearchStr, SearchManager.TYPE_SONGS, page), getBaseActivity())
                        .subscribe(observer);
            }
        };
        resultsView.setAdapter(mAdapter);
    }

    private void searchUsers() {
        final SearchObserver observer = createObserver();
        mAdapter = new UserResultsAdapter(SearchResultsFragment.this) {
            @Override
            public void loadMore(int page) {
                ObservableHelper
                        .call(SearchManager.search(mSearchStr, SearchManager.TYPE_USERS, page), getBaseActivity())
                        .subscribe(observer);
            }
        };

        resultsView.setAdapter(mAdapter);
    }

    private void searchArtists() {
        final SearchObserver observer = createObserver();
        mAdapter = new ArtistResultsAdapter(SearchResultsFragment.this) {
            @Override
            public void loadMore(int page) {
                ObservableHelper
                        .call(SearchManager.search(mSearchStr, SearchManager.TYPE_ARTISTS, page), getBaseActivity())
                        .subscribe(observer);
            }
        };

        resultsView.setAdapter(mAdapter);
    }

    private void searchHashtag() {
        // Called only to cancel any earlier observer. The hashtag adapter subscribes its own
        // anonymous observer below, which has no cancel check.
        createObserver();
        User loggedInUser = null;
        try {
            // If login fails, the user stays null and the RecordingAdapter is built with a null
            // user.
            loggedInUser = UserManager.loggedInUser();
        } catch (BadLoginException e) {
            e.printStackTrace();
        }
        mAdapter = new RecordingAdapter(getBaseActivity(), getString(R.string.no_recordings), loggedInUser) {
            @Override
            public void loadMore(int page) {
                ObservableHelper
                        .call(RecordingManager.fetchRecordingsByTag(mSearchStr, null, page), SearchResultsFragment.this)
                        .toList()
                        .subscribe(new Observer<List<? extends Recording>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Unlike SearchObserver.onError, this shows no error message; it
                                // only marks the adapter as failed.
                                mAdapter.setError();
                            }

                            @Override
                            public void onNext(List<? extends Recording> feeds) {
                                mAdapter.addItems(feeds);
                                // RecordingAdapter is not a ResultsAdapter, so the running total
                                // of loaded recordings has to be reported here after each page.
                                updateCount(mDataset.size(), mAdapter.hasMore);
                            }
                        });
            }
        };

        resultsView.setAdapter(mAdapter);
    }

    /**
     * The hosting activity implements this to receive running result counts; updateCount checks
     * for it at run time.
     */
    public static interface SearchResultsListener {
        void resultCountUpdated(SearchType searchType, int count, boolean hasMore);
    }

    public abstract class UserResultsAdapter extends ResultsAdapter<UserViewHolder, User> {
        private User currentUser;

        public UserResultsAdapter(Fragment context) {
            super(context, R.string.search_user_total, getString(R.string.no_user_results));

            try {
                // currentUser stays null when login fails and is passed to every row as it is.
                currentUser = UserManager.loggedInUser();
            } catch (BadLoginException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected UserViewHolder getEndlessViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(parent);
        }

        @Override
        public void bindEndlessViewHolder(UserViewHolder holder, int position) {
            final User userData = getItemAt(position);
            setBackgroundColor(holder, position);
            holder.populate(getBaseActivity(), currentUser, userData);
        }
    }
    public abstract class SongResultsAdapter extends ResultsAdapter<SongViewHolder, Song> {
        /**
         * The current song preview, or null when none exists. The listener below destroys it and
         * sets it to null when playback stops.
         */
        SongPreviewPlayer player;
        public SongResultsAdapter(Fragment context) {
            super(context, R.string.search_song_total, getString(R.string.no_song_results));
        }

        @Override
        protected SongViewHolder getEndlessViewHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(parent);
        }

        @Override
        public void bindEndlessViewHolder(final SongViewHolder holder, int position) {
            final Song songData = getItemAt(position);
            setBackgroundColor(holder, position);

            holder.mTitle.setText(songData.title());
            holder.mArtist.setText(songData.artistName());
            ImageLoader.loadImage(getActivity(), holder.mImage, songData.coverUrl());

            holder.mLoadingAnimation.setVisibility(View.GONE);
            // The pause button shows only on the row whose media URL the player is playing.
            // notifyDataSetChanged rebinds every row, so the buttons follow the player's state.
            if (player != null && player.isPlayingUrl(songData.mediaUrl())) {
                holder.mPauseButton.setVisibility(View.VISIBLE);
                holder.mPlayButton.setVisibility(View.GONE);
            } else {
                holder.mPauseButton.setVisibility(View.GONE);
                holder.mPlayButton.setVisibility(View.VISIBLE);
            }

            holder.mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops any preview that exists before creating a new player, since this field
                    // holds only one player.
                    SongResultsAdapter.this.onStop();
                    Analytics.sendScreenActionEvent("Preview Song", "Song",
                            songData.bean().title());
                    // The spinner shows until onPlay rebinds the rows; binding hides the spinner
                    // and shows pause on the playing row.
                    holder.mLoadingAnimation.setVisibility(View.VISIBLE);
                    holder.mPauseButton.setVisibility(View.GONE);
                    holder.mPlayButton.setVisibility(View.GONE);
                    player = new SongPreviewPlayer(songData.mediaUrl(), new SongPreviewPlayer.PreviewPlayerListener() {
                        @Override
                        public void onPlay() {
                            SongResultsAdapter.this.notifyDataSetChanged();
                        }

                        @Override
                        public void onStop() {
                            // The player is destroyed and cleared so that isPlayingUrl is no
                            // longer checked, and every row shows its play button again after the
                            // rebind.
                            player.destroy();
                            player = null;
                            SongResultsAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetches the song's track and passes it to MyApplication.recordSong. A failed
                    // fetch only shows an error message.
                    ObservableHelper.call(songData.fetchTrack(), SearchResultsFragment.this)
                            .subscribe(new Observer<Track>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    Util.showInfo(getString(R.string.error_downloading_files_message));
                                }

                                @Override
                                public void onNext(Track track) {
                                    MyApplication.recordSong(track.bean());
                                }
                            });
                }
            });
        }

        /**
         * Called from the fragment's onStop and before each new preview.
         */
        public void onStop() {
            if (player != null) {
                player.stop();
            }
        }
    }


    public abstract class ArtistResultsAdapter extends ResultsAdapter<ArtistViewHolder, Artist> {
        public ArtistResultsAdapter(Fragment context) {
            super(context, R.string.search_artist_total, getString(R.string.no_artist_results));
        }

        @Override
        protected ArtistViewHolder getEndlessViewHolder(ViewGroup parent, int viewType) {
            return new ArtistViewHolder(parent);
        }

        @Override
        public void bindEndlessViewHolder(ArtistViewHolder holder, int position) {
            final Artist artistData = getItemAt(position);
            setBackgroundColor(holder, position);

            holder.mName.setText(artistData.name());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.showArtistDetails(artistData.bean());
                }
            });
        }

    }

    /**
     * Base for the user, song and artist adapters. It reports the loaded total after each page and
     * stripes the row backgrounds.
     */
    public abstract class ResultsAdapter<T extends ViewHolderBase, U> extends EndlessListAdapter<T, U> {
        Fragment mContext;
        int mTotalStringId;

        public ResultsAdapter(Fragment context, int totalStringId, String noItemsString) {
            super(noItemsString);
            mContext = context;
            mTotalStringId = totalStringId;
        }

        @Override
        public void addItems(List<? extends U> newItems) {
            // Reports the whole dataset size after the base class appends the new items, so the
            // count is cumulative. For example, two pages of 20 report 20 and then 40.
            super.addItems(newItems);

            int numItems = mDataset.size();
            updateCount(numItems, hasMore);
        }

        protected void setBackgroundColor(RecyclerView.ViewHolder holder, int position) {
            // Rows alternate colors: position 0 uses list_even, 1 uses list_odd, 2 uses list_even
            // again.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                    position % 2 == 0 ? R.color.list_even : R.color.list_odd));
        }
    }

    private void updateCount(int count, boolean hasMore) {
        // Does nothing if the fragment is detached (getActivity returns null, so instanceof is
        // false) or if the activity does not implement SearchResultsListener.
        Activity activity = getActivity();
        if (activity instanceof SearchResultsListener) {
            ((SearchResultsListener)activity).resultCountUpdated(mSearchType, count, hasMore);
        }
    }

}
