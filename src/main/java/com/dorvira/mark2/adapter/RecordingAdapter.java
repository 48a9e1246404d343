/*
 * Binds recordings from an endless list into feed rows and wires up each row's actions: opening
 * details, liking, resharing, following, sharing and an options menu. Binding takes the bean of
 * the item at a position and hands its fields to populate. Populate fills the texts and then
 * branches on whether a current user was given. With a user, each tap goes through
 * ObservableHelper.call with the activity, and the observer callbacks update the row. Without one,
 * taps on the author or details open the sign-up dialog. Visibility changes are applied to the
 * list item first, then sent to the server, and flipped back if either request fails.
 */
package com.dorvira.mark2.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.BaseActivity;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.ShareManager;
import com.dorvira.mark2.util.TagHighlighter;
import com.dorvira.mark2.util.Util;
import com.dorvira.mark2.viewholder.FeedRecordingViewHolder;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import java.util.ArrayList;

import rx.Observer;

/**
 * The list starts empty and no second argument goes to the base class. The activity and the
 * current user are fixed at construction and used for every row this adapter binds.
 */
public abstract class RecordingAdapter extends EndlessListAdapter<FeedRecordingViewHolder, Recording> implements FeedRecordingViewHolderInterface {
    /**
     * Used to build dialogs, popups and scene transitions, to resolve strings, and as the second
     * argument of every ObservableHelper.call.
     */
    private BaseActivity context;
    /**
     * Null means signed out, and populate then takes only its sign-up branch; this stays the same
     * for the adapter's whole life.
     */
    private User currentUser;

    public RecordingAdapter(BaseActivity context, String noItemsFoundMessage, User currentUser) {
        // Takes the page size from the engine when the caller gives none.
        this(context, noItemsFoundMessage, currentUser, DorviRaEngine.engine().itemsPerPage());
    }

    public RecordingAdapter(BaseActivity context, String noItemsFoundMessage, User currentUser, int itemsPerPage) {
        // The list, the null second argument, the empty-list message and the page size all go to
        // the base class.
        super(new ArrayList<>(), null, noItemsFoundMessage, itemsPerPage);
        this.context = context;
        this.currentUser = currentUser;
    }

    @Override
    public FeedRecordingViewHolder getEndlessViewHolder(ViewGroup parent, int viewType) {
        return new FeedRecordingViewHolder(parent);
    }

    @Override
    public void bindEndlessViewHolder(FeedRecordingViewHolder holder, final int position) {
        // Reads the bean of the item at the adapter position and passes each field separately,
        // together with the adapter's own user and activity.
        final RecordingBean recording = getItemAt(position).bean();
        populate(holder, recording.caption(), recording.userName(), recording.name(), recording.commentCount(), recording.shareCount(),
                recording.favouriteCount(), recording.playCount(), recording.id(), recording.userId(), recording.isPublic(), currentUser, context);
    }

    @Override
    public void setPublic(int position, boolean value) {
        // Changes the item in place and redraws every row, so the lock icon on the bound row
        // reflects the new value. The private setPublic uses this both to apply a change up front
        // and to undo it.
        Recording recording = getItemAt(position);
        recording.setPublic(value);
        notifyDataSetChanged();
    }

    public void invalidate() {
        notifyDataSetChanged();
    }

    public void populate(final FeedRecordingViewHolder viewHolder, String caption, String userName, String videoName, int commentCount, int shareCount, int favouriteCount, int playCount,
                         final long id, final long userId, final boolean isPublic, final User currentUser, final BaseActivity context) {
        // Logged-in state comes only from whether currentUser is null, while ownership is asked of
        // UserManager by the author's id. The two are decided separately.
        final boolean isUserLoggedIn = (currentUser != null);
        final boolean isMine = UserManager.isLoggedInUser(userId);
        TagHighlighter.highlightTags(viewHolder.mDesc, caption);
        // Tags are highlighted even for an empty caption, but the view is then hidden, so nothing
        // shows.
        viewHolder.mDesc.setVisibility(Util.isNull(caption) ? View.GONE : View.VISIBLE);

        // The lock icon appears only on the user's own recordings; other rows keep the view but
        // hide it.
        viewHolder.mStateIcon.setVisibility(isMine ? View.VISIBLE : View.GONE);
        viewHolder.mStateIcon.setImageResource(isPublic ? R.drawable.unlocked : R.drawable.locked);
        viewHolder.mAuthor.setText(userName);

        viewHolder.mTitle.setText(videoName);
        // Concatenating with "" turns each int count into text, for example 3 becomes "3".
        viewHolder.mReSoloCount.setText("" + shareCount);
        viewHolder.mFavouriteCount.setText("" + favouriteCount);
        viewHolder.mCommentCount.setText("" + commentCount);

        if (isUserLoggedIn) {
            // One listener serves both the details area and the comment button, so both open the
            // same details screen.
            View.OnClickListener commentClickListener = v -> {
                Analytics.sendScreenActionEvent("View Comments", "Recording ID", id);
                // The thumbnail, description and author name are paired with named transitions so
                // they animate into the details screen.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        context, Pair.create((View) viewHolder.mVideoPlayer, context.getString(R.string.transition_recording_thumb)),
                        Pair.create((View) viewHolder.mDesc, context.getString(R.string.transition_recording_desc)),
                        Pair.create((View) viewHolder.mAuthor, context.getString(R.string.transition_user_name)));
                MyApplication.showRecordingDetails(id, MyApplication.getRecordingStillUrl(userId, id), options.toBundle());
            };
            viewHolder.mDetailsLayout.setOnClickListener(commentClickListener);
            viewHolder.mCommentButtonHolder.setOnClickListener(commentClickListener);

            // Sets only the starting tint from the user's state at bind time; the tap handler
            // reads the state again.
            final boolean isFavourite = currentUser.hasFavourited(id);
            setSelected(context, viewHolder.mFavouriteButton, isFavourite);
            viewHolder.mFavouriteButtonHolder.setOnClickListener(v -> {
                // disable the button while calling the API and giving it a faded out look
                viewHolder.mFavouriteButton.setAlpha(0.5f);
                viewHolder.mFavouriteButton.setEnabled(false);
                // Read again on every tap instead of using isFavourite captured at bind. The
                // request asks for the opposite value, so a tap on an unliked recording sends
                // true.
                final boolean isFavouriteNow = currentUser.hasFavourited(id);
                Analytics.sendScreenActionEvent(isFavouriteNow ? "Unlike" : "Like", "Recording ID", id);
                // The Recording is built from the id alone, which is enough for this request. The
                // result is the new favourite total.
                ObservableHelper.call(new Recording(new RecordingBean(id)).setFavourite(!isFavouriteNow), context)
                        .subscribe(new Observer<Integer>() {
                            @Override
                            public void onCompleted() {
                                // In RxJava a stream ends with either onCompleted or onError, so
                                // each path re-enables the button and restores full opacity.
                                viewHolder.mFavouriteButton.setEnabled(true);
                                viewHolder.mFavouriteButton.setAlpha(1f);

                            }

                            @Override
                            public void onError(Throwable e) {
                                viewHolder.mFavouriteButton.setEnabled(true);
                                viewHolder.mFavouriteButton.setAlpha(1f);
                                Util.showInfo(context.getString(R.string.favourite_error));
                            }

                            @Override
                            public void onNext(Integer newTotal) {
                                // After a success the button bounces, its tint flips to the
                                // requested state and the count shows the server's total rather
                                // than a local increment.
                                viewHolder.mFavouriteButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_bounce));
                                setSelected(context, viewHolder.mFavouriteButton, !isFavouriteNow);
                                viewHolder.mFavouriteCount.setText("" + newTotal);
                            }
                        });
            });

            final boolean isShared = currentUser.hasShared(id);
            setSelected(context, viewHolder.mReSoloButton, isShared);
            // The user's own recordings get a faded reshare button that stays tappable; the tap
            // only shows a message and sends no request.
            viewHolder.mReSoloButton.setAlpha(isMine ? 0.5f : 1f);
            viewHolder.mReSoloButtonHolder.setOnClickListener(v -> {
                if (isMine) {
                    Util.showInfo(context.getString(R.string.cant_reshare_own_recording));
                } else {
                    // disable the button while calling the API and giving it a faded out look
                    viewHolder.mReSoloButton.setAlpha(0.5f);
                    viewHolder.mReSoloButton.setEnabled(false);
                    // Like the favourite handler, the shared state is read again at tap time and
                    // the inverse is requested.
                    final boolean isSharedNow = currentUser.hasShared(id);
                    Analytics.sendScreenActionEvent(isSharedNow ? "Unshare" : "Reshare", "Recording ID", id);
                    ObservableHelper.call(new Recording(new RecordingBean(id)).reSolo(!isSharedNow), context)
                            .subscribe(new Observer<Integer>() {
                                @Override
                                public void onCompleted() {
                                    viewHolder.mReSoloButton.setEnabled(true);
                                    viewHolder.mReSoloButton.setAlpha(1f);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    viewHolder.mReSoloButton.setEnabled(true);
                                    viewHolder.mReSoloButton.setAlpha(1f);
                                    Util.showInfo(context.getString(R.string.favourite_error));
                                }

                                @Override
                                public void onNext(Integer newTotal) {
                                    viewHolder.mReSoloButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_bounce));
                                    setSelected(context, viewHolder.mReSoloButton, !isSharedNow);
                                    viewHolder.mReSoloCount.setText("" + newTotal);
                                }
                            });
                }
            });

            // Fetches the author's user with the flag set to true, then opens the user details
            // with the name as a shared element. The error callback is empty, so a failed fetch
            // leaves the screen as it is.
            viewHolder.mAuthor.setOnClickListener(v -> ObservableHelper.call(User.fetch(userId, true), context).subscribe(user -> {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, viewHolder.mAuthor, context.getString(R.string.transition_user_name));
                MyApplication.showUserDetails(user.bean(), options.toBundle());
            }, e -> {
            }));


            configureOptions(viewHolder, context, id, isMine, isPublic, videoName);

            // configure follow button
            viewHolder.mFollowButton.updateFollowButton(currentUser, userId, -1L, context);
        } else {
            // Signed-out rows hide follow and options. No listeners are set here on like, reshare
            // or comment.
            viewHolder.mFollowButton.setVisibility(View.GONE);
            viewHolder.mOptionsButton.setVisibility(View.GONE);

            View.OnClickListener showSignupClickListener = v -> MyApplication.showSignupDialog(context.getString(R.string.need_to_sign_in));
            viewHolder.mAuthor.setOnClickListener(showSignupClickListener);
            viewHolder.mDetailsLayout.setOnClickListener(showSignupClickListener);
        }

        // Done in both branches, so every row's player gets the author id, recording id and play
        // count.
        viewHolder.mVideoPlayer.setData(userId, id, playCount);
    }

    private void onShareSelected(FeedRecordingViewHolder viewHolder, BaseActivity context, long recordingId, boolean isMine, boolean isPublic) {
        // isPublic is the value captured at bind time. Confirming only changes visibility through
        // setPublic, and any other case shares straight away.
        if (isMine && !isPublic) { // the user's own recording is private
            // ask permission from user to publish first
            new AlertDialog.Builder(context)
                    .setTitle(R.string.share_video)
                    .setMessage(R.string.make_public_before_sharing)
                    .setPositiveButton(R.string.action_make_public, (d, w) -> setPublic(viewHolder, context, recordingId, true))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        } else {
            share(context, recordingId);
        }
    }

    private void configureOptions(final FeedRecordingViewHolder viewHolder, final BaseActivity context, final long id,
                                  final boolean isMine, final boolean isPublic, final String title) {
        // The same share flow is reachable both from the share button and from the menu's share
        // item.
        viewHolder.mShareButton.setOnClickListener(v -> onShareSelected(viewHolder, context, id, isMine, isPublic));
        viewHolder.mOptionsButton.setOnClickListener(v -> {
            // A new popup is inflated for each tap and anchored to the tapped view, so its item
            // visibility follows the current bind values.
            PopupMenu popup = new PopupMenu(context, v);
            popup.inflate(R.menu.menu_recording_detail);

            Menu menu = popup.getMenu();
            // For example, on the user's own public recording, delete and make private show while
            // make public stays hidden. On someone else's recording, all three are hidden.
            menu.findItem(R.id.action_delete).setVisible(isMine);
            menu.findItem(R.id.action_make_private).setVisible(isMine && isPublic);
            menu.findItem(R.id.action_make_public).setVisible(isMine && !isPublic);

            popup.setOnMenuItemClickListener(item -> {
                // Cases that break fall through to return false. Only record song, share and user
                // details return true.
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        // The full recording is fetched first so the confirmation can show its
                        // name. Deletion only starts after the user presses OK.
                        ObservableHelper.call(Recording.fetch(id, true, true), context).subscribe(new Observer<Recording>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                Util.showInfo(context.getString(R.string.fetch_recording_error));
                            }

                            @Override
                            public void onNext(Recording recording) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.really_delete_title))
                                        .setMessage(context.getString(R.string.really_delete, recording.name()))
                                        .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> ObservableHelper.call(recording.delete(), context).subscribe(new Observer<String>() {
                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                Util.showInfo(context.getString(R.string.error_deleting_recording));
                                            }

                                            @Override
                                            public void onNext(String s) {
                                                Analytics.sendScreenActionEvent("Delete Recording", "Recording ID", recording.id());
                                                Util.showInfo(context.getString(R.string.recording_deleted));
                                            }
                                        }))
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .create()
                                        .show();
                            }
                        });
                        break;
                    case R.id.action_record_song:
                        // The fetch is needed because the track to record comes from the full
                        // bean, not from the row.
                        ObservableHelper.call(Recording.fetch(id, true, true), context).subscribe(new Observer<Recording>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                Util.showInfo(context.getString(R.string.fetch_recording_error));
                            }

                            @Override
                            public void onNext(Recording recording) {
                                MyApplication.recordSong(recording.bean().track());
                            }
                        });
                        return true;
                    case R.id.action_report:
                        // The id and the title passed at configure time are handed over without
                        // any fetch.
                        MyApplication.reportRecording(id, title);
                        break;
                    case R.id.action_make_public:
                        setPublic(viewHolder, context, id, true);
                        break;
                    case R.id.action_make_private:
                        setPublic(viewHolder, context, id, false);
                        break;
                    case R.id.action_share:
                        onShareSelected(viewHolder, context, id, isMine, isPublic);
                        return true;
                    case R.id.action_user_details:
                        // Reuses whatever listener populate set on the author name, so the menu
                        // opens the same user details.
                        viewHolder.mAuthor.performClick();
                        return true;
                }
                return false;
            });

            popup.show();
        });
    }

    private void share(BaseActivity context, long recordingId) {
        // Always fetches the full recording, then shows either the simple share dialog with a
        // logged event or the dedicated share activity, depending on useSimpleShare.
        ObservableHelper.call(Recording.fetch(recordingId, true, true), context).subscribe(new Observer<Recording>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Util.showInfo(context.getString(R.string.fetch_recording_error));
            }

            @Override
            public void onNext(Recording recording) {
                if (MyApplication.useSimpleShare()) {
                    Analytics.sendScreenActionEvent("Share", "Type", "Others", "From", "Feed");
                    ShareManager.displayShareDialog(context, recording.bean());
                } else {
                    MyApplication.showRecordShareActivity(recording.bean());
                }
            }
        });
    }

    private void setPublic(FeedRecordingViewHolder viewHolder, BaseActivity context, long recordingId, boolean value) {
        // The list item is changed before any request, so the lock icon updates at once.
        setPublic(viewHolder.getAdapterPosition(), value);
        // Two steps follow: fetch the full recording, then call setPublic on it. Each step's
        // failure puts the item back to !value.
        ObservableHelper.call(Recording.fetch(recordingId, true, true), context).subscribe(new Observer<Recording>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Util.showInfo(context.getString(R.string.fetch_recording_error));
                // The position is looked up again inside each callback because the row may have
                // moved while the request ran.
                setPublic(viewHolder.getAdapterPosition(), !value);
            }

            @Override
            public void onNext(Recording recording) {
                ObservableHelper.call(recording.setPublic(value), context).subscribe(new Observer<Recording>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // This failure undoes the change without showing a message, unlike a
                        // failed fetch.
                        setPublic(viewHolder.getAdapterPosition(), !value);
                    }

                    @Override
                    public void onNext(Recording recording) {
                        // The label is lower-cased before it goes into the message, for example
                        // "public" or "private".
                        Util.showInfo(context.getString(R.string.recording_is_now_x, context.getString(value ? R.string.public_label : R.string.private_label).toLowerCase()));
                    }
                });
            }
        });
    }

    private void setSelected(Activity context, AppCompatImageView button, boolean isSelected) {
        // Selected buttons get the accent colour as their tint, and null removes the tint so the
        // button shows its default look.
        button.setSupportBackgroundTintList(isSelected ? ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accent)) : null);
    }
}
