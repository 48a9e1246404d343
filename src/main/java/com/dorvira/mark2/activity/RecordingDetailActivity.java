/*
 * Shows one recording with its video player, title, caption, author and comments. Menus let the
 * user delete the recording, change its visibility, share or report it, and reply to, delete or
 * report comments. onCreate binds views, shows the preview image from the intent, then fetches the
 * recording by the intent's id. All further setup happens in that fetch's onNext, which fills
 * recording, recordingData and author; the menu, comment and click handlers read these later.
 * refreshComments reloads the list after the first load and after each post or delete, replacing
 * the adapter each time and resetting the sticky header built on the list.
 */
package com.dorvira.mark2.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.LoadingAdapter;
import com.dorvira.mark2.fragments.video.PSVideoPlayer;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.ShareManager;
import com.dorvira.mark2.util.TagHighlighter;
import com.dorvira.mark2.util.Util;
import com.dorvira.mark2.viewholder.CommentViewHolder;
import com.dorvira.model.data.recording.Comment;
import com.dorvira.model.data.recording.CommentBean;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.user.UserBean;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import it.valnetia.stikkyheader.core.StikkyHeader;
import it.valnetia.stikkyheader.core.StikkyHeaderBuilder;
import it.valnetia.stikkyheader.core.animator.AnimatorBuilder;
import it.valnetia.stikkyheader.core.animator.HeaderStikkyAnimator;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;

public class RecordingDetailActivity extends BaseActivity {

    @BindView(R.id.no_items_text)
    TextView noItemsText;
    @BindView(R.id.listView)
    RecyclerView listView;
    @BindView(R.id.desc)
    TextView mDesc;
    @BindView(R.id.post_comment_button)
    Button mCommentButton;
    @BindView(R.id.comment_edit_text)
    EditText mCommentEditText;
    @BindView(R.id.userDetailsLayout)
    ViewGroup mUserDetailsLayout;
    @BindView(R.id.userName)
    TextView mUserName;
    @BindView(R.id.userImage)
    ImageView mUserImage;
    @BindView(R.id.video_player)
    PSVideoPlayer mVideoView;
    @BindView(R.id.contentHolder)
    ViewGroup mContentHolder;

    /**
     * The latest recording, from the fetch or from setPublic. It is null until the first fetch
     * returns, which is why several menu actions check it.
     */
    private Recording recording;
    /**
     * Held from onCreateOptionsMenu so updateOptions can change item visibility whenever the
     * recording changes.
     */
    private Menu actionMenu;
    /**
     * Bean of the first fetched recording. Its id drives comment fetching and posting; setPublic
     * replaces recording but not this field.
     */
    private RecordingBean recordingData;
    /**
     * Built at the end of the first onNext, after refreshComments has started. The comment
     * callbacks reset it each time they deliver.
     */
    private StikkyHeader sh;
    /**
     * Author of the recording. It stays null until the fetch returns, so onUserInfoClick does
     * nothing before then.
     */
    private UserBean author;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_details);
        ButterKnife.bind(this);
        setupToolbar();
        // The image URL carried by the intent lets the player show a preview before the recording
        // itself arrives.
        String imageUrl = getIntent().getStringExtra(Constants.ITEM_IMAGE);
        mVideoView.loadImage(imageUrl);

        // The id defaults to 0 when the intent carries none.
        ObservableHelper.call(Recording.fetch(getIntent().getLongExtra(Constants.ITEM_ID, 0), true, true), this).subscribe(new Observer<Recording>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed fetch closes the screen after telling the user, since the rest of the
                // screen depends on a loaded recording.
                Util.showInfo(getString(R.string.fetch_recording_error));
                finish();
            }

            @Override
            public void onNext(Recording result) {
                // Order matters: recording must be set before updateOptions reads it, and
                // recordingData before refreshComments uses its id.
                recording = result;
                updateOptions();
                recordingData = recording.bean();
                author = recordingData.user();
                mVideoView.setData(recordingData.userId(), recordingData.id(), recordingData.playCount());
                refreshComments();
                setTitle(recordingData.name());
                TagHighlighter.highlightTags(mDesc, recordingData.caption());
                // Highlighting has already set the caption text; the view is then hidden when
                // Util.isNull reports the caption as absent.
                mDesc.setVisibility(Util.isNull(recordingData.caption()) ? View.GONE : View.VISIBLE);
                ImageLoader.loadImage(RecordingDetailActivity.this, mUserImage, author.avatarUrl(), true);
                mUserName.setText(author.name());
                // Posting starts disabled. The watcher below enables it whenever the field holds
                // at least one character: typing 'a' enables it, and deleting it disables it
                // again.
                mCommentButton.setEnabled(false);
                mCommentEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        mCommentButton.setEnabled(s.length() > 0);
                    }
                });
                // The list drives the sticky header. R.id.header inside mContentHolder becomes the
                // header, it shrinks no lower than the min_height_recording_details_header
                // dimension, and RecordingDetailsAnimator supplies its animation.
                sh = StikkyHeaderBuilder.stickTo(listView).setHeader(R.id.header, mContentHolder).minHeightHeaderDim(R.dimen.min_height_recording_details_header).animator(new RecordingDetailsAnimator()).build();
            }
        });
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The screen view is reported on every resume, not once per creation.
        Analytics.sendScreenViewEvent("Recording Detail");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionMenu = menu;
        getMenuInflater().inflate(R.menu.menu_recording_detail, menu);
        // The recording may already be loaded when the menu is built, so item visibility is
        // applied at once.
        updateOptions();
        return true;
    }

    private void updateOptions() {
        // The recording can arrive before the menu is made; onCreateOptionsMenu updates it then.
        if (actionMenu == null) {
            return;
        }
        // Before a recording loads, both flags are false, which hides delete, make-private and
        // make-public. For the owner exactly one visibility item shows: make-private for a public
        // recording, make-public for a private one. For other users none of the three shows.
        boolean isMine = (recording == null) ? false : UserManager.isLoggedInUser(recording.userId());
        boolean isPublic = (recording == null) ? false : recording.isPublic();
        actionMenu.findItem(R.id.action_delete).setVisible(isMine);
        actionMenu.findItem(R.id.action_make_private).setVisible(isMine ? isPublic : false);
        actionMenu.findItem(R.id.action_make_public).setVisible(isMine ? !isPublic : false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed id counts as handled, even when it stops early because no recording is
        // loaded; only unlisted ids go to the superclass.
        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            // updateOptions shows this item only when a loaded recording belongs to the logged-in
            // user, so recording is set whenever the item can be chosen.
            case R.id.action_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.really_delete_title)).setMessage(getString(R.string.really_delete, recording.name())).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The deletion runs only after the user confirms. On success the screen
                        // closes; on failure it stays open with a message.
                        ObservableHelper.call(recording.delete(), RecordingDetailActivity.this).subscribe(new Observer<String>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                Util.showInfo(getString(R.string.error_deleting_recording));
                            }

                            @Override
                            public void onNext(String result) {
                                Analytics.sendScreenActionEvent("Delete Recording", "Recording ID", recording.id());
                                Util.showInfo(getString(R.string.recording_deleted));
                                finish();
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
                break;
            case R.id.action_report:
                if (recording == null) break;
                MyApplication.reportRecording(recording.id(), recording.name());
                break;
            case R.id.action_make_public:
                setPublic(true);
                break;
            case R.id.action_make_private:
                setPublic(false);
                break;
            case R.id.action_share:
                if (recording == null) break;
                // MyApplication.useSimpleShare chooses between the in-place share dialog and the
                // separate share screen. Only the dialog path sends an analytics event.
                if (MyApplication.useSimpleShare()) {
                    Analytics.sendScreenActionEvent("Share", "Type", "Others", "From", "Recording Detail");
                    ShareManager.displayShareDialog(this, recording.bean());
                } else {
                    MyApplication.showRecordShareActivity(recording.bean());
                }
                break;
            case R.id.action_user_details:
                if (recording == null) break;
                MyApplication.showUserDetails(recording.bean().user(), null);
                break;
            case R.id.action_record_song:
                if (recording == null) break;
                MyApplication.recordSong(recording.bean().track());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void setPublic(boolean value) {
        // On success the returned recording replaces the field, and updateOptions swaps
        // make-public and make-private. onError does nothing, so on failure the menu stays as it
        // was.
        ObservableHelper.call(recording.setPublic(value),this).subscribe(new Observer<Recording>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onNext(Recording result) {
                recording = result;
                updateOptions();
            }
        });
    }

    private void refreshComments() {
        // A fresh Recording holding only the id is built to fetch comments. toList gathers every
        // emitted comment into one list for onNext. Both outcomes reset the sticky header before
        // swapping the adapter.
        ObservableHelper.call(new Recording(new RecordingBean(recordingData.id())).fetchComments(true), this).toList().subscribe(new Observer<List<? extends Comment>>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                sh.reset();
                // On error an empty adapter replaces the loading one, and the empty-state text is
                // shown instead of the list.
                listView.setAdapter(new CommentListAdapter(new ArrayList<Comment>()));
                listView.setVisibility(View.GONE);
                noItemsText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(List<? extends Comment> result) {
                sh.reset();
                // The cast is unchecked; the adapter only reads the elements. An empty result
                // hides the list and shows noItemsText, while one or more comments do the reverse.
                listView.setAdapter(new CommentListAdapter((List<Comment>) result));
                boolean hasComments = (result.size() > 0);
                listView.setVisibility(hasComments ? View.VISIBLE : View.GONE);
                noItemsText.setVisibility(hasComments ? View.GONE : View.VISIBLE);
            }
        });
        // These lines run right after subscribing, so the loading adapter shows until one of the
        // callbacks above replaces it. The layout manager is set again on every refresh.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(new LoadingAdapter());
    }

    @OnClick(R.id.userDetailsLayout)
    public void onUserInfoClick() {
        // Taps before the recording loads are ignored. The avatar and name views are shared with
        // the next screen under the transition names from resources.
        if (author != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(mUserImage, getString(R.string.transition_user_avatar)), Pair.create(mUserName, getString(R.string.transition_user_name)));
            MyApplication.showUserDetails(author, options.toBundle());
        }
    }

    @OnClick(R.id.post_comment_button)
    public void onCommentButtonClick() {
        String text = mCommentEditText.getText().toString();
        // A bare Recording holding only the loaded id is enough to post the comment.
        Recording recording = new Recording(new RecordingBean(recordingData.id()));
        ObservableHelper.call(recording.postComment(text), this).subscribe(new Observer<Comment>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Util.showInfo(getString(R.string.comment_error));
            }

            @Override
            public void onNext(Comment result) {
                // After a successful post the field is cleared, which also disables the button
                // through the watcher. The keyboard is then hidden and the list reloaded so the
                // new comment appears.
                mCommentEditText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
                Util.showInfo(getString(R.string.comment_success));
                Analytics.sendScreenActionEvent("Comment", "Recording ID", recordingData.id());
                refreshComments();
            }
        });
    }

    /**
     * Shows a fixed list of comments. refreshComments replaces the whole adapter rather than
     * changing this list.
     */
    public class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Comment> mCommentsList;

        public CommentListAdapter(List<Comment> commentsList) {
            this.mCommentsList = commentsList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // All rows share one holder type, so the view type argument i is not used.
            return new CommentViewHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final CommentViewHolder commentViewHolder = (CommentViewHolder) viewHolder;
            final Comment comment = mCommentsList.get(position);
            final CommentBean commentBean = comment.bean();
            TagHighlighter.highlightTags(commentViewHolder.mText, commentBean.body());

            // A null or empty avatar URL falls back to the default drawable.
            final String userAvatar = commentBean.user().avatarUrl();
            if (userAvatar != null && userAvatar.length() > 0) {
                ImageLoader.loadImage(RecordingDetailActivity.this, commentViewHolder.mImage, userAvatar, true);
            } else {
                ImageLoader.loadImage(RecordingDetailActivity.this, commentViewHolder.mImage, R.drawable.default_image, true);
            }
            // Listeners are set on every bind, so a recycled holder drops the ones left from its
            // previous comment.
            commentViewHolder.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(RecordingDetailActivity.this, Pair.create(commentViewHolder.mImage, getString(R.string.transition_user_avatar)), Pair.create(commentViewHolder.mAuthor, getString(R.string.transition_user_name)));
                    MyApplication.showUserDetails(commentBean.user(), options.toBundle());
                }
            });
            final String userName = commentBean.user().name();
            // A null or empty name shows the anonymous string. userName keeps the raw value, and
            // the reply text uses it as it is.
            commentViewHolder.mAuthor.setText((userName != null && userName.length() > 0) ? userName : getString(R.string.anonymous));
            commentViewHolder.mTime.setText(commentBean.createdAt());

            commentViewHolder.mOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu popup = new PopupMenu(RecordingDetailActivity.this, v);
                    popup.inflate(R.menu.menu_comment);
                    Menu menu = popup.getMenu();
                    // The comment's author sees only delete; every other user sees only reply and
                    // report.
                    boolean isMine = UserManager.isLoggedInUser(commentBean.user().id());
                    menu.findItem(R.id.action_reply).setVisible(!isMine);
                    menu.findItem(R.id.action_delete).setVisible(isMine);
                    menu.findItem(R.id.action_report).setVisible(!isMine);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_reply:
                                    // Reply fills the field from the comment_reply_default_text
                                    // resource with the author's name, moves the cursor to the end
                                    // and forces the keyboard open.
                                    mCommentEditText.setText(getString(R.string.comment_reply_default_text, userName));
                                    mCommentEditText.setSelection(mCommentEditText.getText().length());
                                    mCommentEditText.requestFocus();
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                    break;
                                case R.id.action_delete:
                                    AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(RecordingDetailActivity.this);
                                    deleteDialogBuilder.setTitle(getString(R.string.really_delete_comment_title)).setMessage(getString(R.string.really_delete_comment_text, commentBean.body())).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // comment is the Comment bound to this row. After it
                                            // is deleted, the whole list is fetched again.
                                            ObservableHelper.call(comment.delete(), RecordingDetailActivity.this).subscribe(new Observer<String>() {
                                                @Override
                                                public void onCompleted() {
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    Util.showInfo(getString(R.string.delete_comment_error));
                                                }

                                                @Override
                                                public void onNext(String result) {
                                                    Util.showInfo(getString(R.string.delete_comment_success));
                                                    refreshComments();
                                                }
                                            });
                                        }
                                    }).setNegativeButton(android.R.string.cancel, null).create().show();
                                    break;
                                case R.id.action_report:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RecordingDetailActivity.this);
                                    builder.setTitle(getString(R.string.report_comment_popup_title)).setMessage(getString(R.string.report_comment_popup_text, commentBean.body())).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Reporting does not change the list, so no refresh
                                            // follows; the user only sees a message.
                                            ObservableHelper.call(comment.reportAbuse(), RecordingDetailActivity.this).subscribe(new Observer<String>() {
                                                @Override
                                                public void onCompleted() {
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    Util.showInfo(getString(R.string.report_comment_error));
                                                }

                                                @Override
                                                public void onNext(String result) {
                                                    Util.showInfo(getString(R.string.report_comment_success));
                                                }
                                            });
                                        }
                                    }).setNegativeButton(android.R.string.cancel, null).create().show();
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mCommentsList.size();
        }
    }

    /**
     * Supplies the sticky header's animation as a translation of the video player to the point (0,
     * 0).
     */
    public class RecordingDetailsAnimator extends HeaderStikkyAnimator {
        @Override
        public AnimatorBuilder getAnimatorBuilder() {
            AnimatorBuilder builder = AnimatorBuilder.create().applyTranslation(mVideoView, new Point(0, 0));
            return builder;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is reset on every pause, not only when the screen finishes.
        mVideoView.reset();
    }
}
