/*
 * Shows a paged feed of follow, like, share and comment entries, each with the actor's avatar and,
 * for recording entries, a recording thumbnail. Binding first sets text from the entry alone, then
 * fetches the recording and rewrites the text with its name if the holder still shows the same
 * entry. Clicks open user or recording details with a shared-element transition. Loading pages is
 * left to subclasses through loadMore.
 */
package com.dorvira.mark2.adapter;

import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.BaseFragment;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.viewholder.FeedActivityViewHolder;
import com.dorvira.model.data.feed.FeedActivity;
import com.dorvira.model.data.feed.FeedActivityBean;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.UserManager;

import java.util.List;

import rx.Observer;

public abstract class FeedActivityAdapter extends EndlessListAdapter<FeedActivityViewHolder, FeedActivity> {

	/**
	 * Passed to the base class as the page size, so a reply of fewer than 20 entries ends paging.
	 */
	private static int ITEMS_PER_PAGE = 20;
	private BaseFragment mFragment;
	private long loggedInUserId;

	public FeedActivityAdapter(BaseFragment fragment, List<FeedActivity> myDataset) {
		super(myDataset,
				fragment.getString(R.string.no_activity_title),
				fragment.getString(R.string.no_activity_text),
				ITEMS_PER_PAGE);
		this.mFragment = fragment;

		try {
			// If this throws BadLoginException, loggedInUserId stays 0 and is still used to build
			// thumbnail urls.
			this.loggedInUserId = UserManager.loggedInUser().id();
		} catch (BadLoginException e) {
			e.printStackTrace();
		}
	}

	@Override
	public FeedActivityViewHolder getEndlessViewHolder(ViewGroup parent,
			int viewType) {
		return new FeedActivityViewHolder(parent);
	}

	@Override
	public void bindEndlessViewHolder(final FeedActivityViewHolder holder,
			int position) {

		final FeedActivityBean itemData = getItemAt(position).bean();
		final String itemType = itemData.getType();
		// The tag marks which entry this holder currently shows; the fetch callback compares
		// against it.
		holder.mDesc.setTag(itemData);

		// Placeholders first, so a recycled holder shows no previous entry's images while the real
		// ones load.
		ImageLoader.loadImage(this.mFragment.getActivity(), holder.mUserImage, R.drawable.default_image, true);
		ImageLoader.loadImage(this.mFragment.getActivity(), holder.mRecordingImage, R.drawable.default_image);

		// Follow entries have no recording, so the thumbnail is hidden and both the row and the
		// avatar open the follower.
		if (itemType.equals("follow")) {
			setText(holder, this.mFragment.getString(R.string.x_followed_you, itemData.getUserName()));
			holder.mRecordingImage.setVisibility(View.GONE);
			setUserClickListener(holder.itemView, itemData.getUserId(), holder.mUserImage);
			setUserClickListener(holder.mUserImage, itemData.getUserId(), holder.mUserImage);
		} else {

			final long recordingId = itemData.getObjectId();
			if (itemType.equals("favourite")) {
				setText(holder, this.mFragment.getString(R.string.x_liked_recording, itemData.getUserName()));
			} else if (itemType.equals("share")) {
				setText(holder, this.mFragment.getString(R.string.x_shared_recording, itemData.getUserName()));
			} else if (itemType.equals("comment")) {
				setText(holder, this.mFragment.getString(R.string.x_commented_on, itemData.getUserName()));
			}

			// Made visible again because a recycled holder may have been hidden by a follow entry.
			holder.mRecordingImage.setVisibility(View.VISIBLE);

			// The same url feeds the thumbnail and the details screen opened on click.
			final String imageUrl = MyApplication.getRecordingStillUrl(this.loggedInUserId, recordingId);
			ImageLoader.loadImage(this.mFragment.getActivity(), holder.mRecordingImage, imageUrl);

			setUserClickListener(holder.mUserImage, itemData.getUserId(), holder.mUserImage);

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(FeedActivityAdapter.this.mFragment.getActivity(),
							holder.mRecordingImage,
							FeedActivityAdapter.this.mFragment.getString(R.string.transition_recording_thumb));
					MyApplication.showRecordingDetails(recordingId, imageUrl, options.toBundle());
				}
			});

			// Fetches the recording only to put its name into the text; errors are ignored and the
			// first text remains.
			ObservableHelper.call(Recording.fetch(recordingId, true, true), this.mFragment)
			.subscribe(new Observer<Recording>() {

				@Override
				public void onCompleted() {}

				@Override
				public void onError(Throwable e) {}

				@Override
				public void onNext(Recording recording) {

					// The holder may have been rebound to another entry before the fetch returned;
					// the identity check drops the stale result.
					if (holder.mDesc.getTag() != itemData) {
						return;
					}
					if (itemType.equals("favourite")) {
						setText(holder, mFragment.getString(R.string.x_liked_recording_y, itemData.getUserName(), recording.name()));
					} else if (itemType.equals("share")) {
						setText(holder, mFragment.getString(R.string.x_shared_recording_y, itemData.getUserName(), recording.name()));
					} else if (itemType.equals("comment")) {
						setText(holder, mFragment.getString(R.string.x_commented_on_y, itemData.getUserName(), recording.name()));
					}
				}

			});

		}

		// Runs for every entry type, replacing the placeholder avatar set at the top.
		ImageLoader.loadImage(this.mFragment.getActivity(), holder.mUserImage, MyApplication.getUserAvatarUrl(itemData.getUserId()), true);

	}

	private void setText(FeedActivityViewHolder holder, String text) {
		holder.mDesc.setText(text);
	}

	private void setUserClickListener(View view, final long userId, final ImageView userImage) {
		// Only non-negative user ids get a click listener.
		if (userId >= 0) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(FeedActivityAdapter.this.mFragment.getActivity(),
							userImage,
							FeedActivityAdapter.this.mFragment.getString(R.string.transition_user_avatar));
					MyApplication.showUserDetails(userId, options.toBundle());
				}
			});
		}

	}

}
