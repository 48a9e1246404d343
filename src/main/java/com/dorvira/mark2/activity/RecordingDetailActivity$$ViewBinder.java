/*
 * Binds each view field of a RecordingDetailActivity from a view source, wires two debounced click
 * handlers, and returns an unbinder that later undoes this. bind looks up each required view by id
 * through the Finder and casts it into the target field. For the comment button and the
 * user-details layout it also stores the view in the unbinder and attaches a listener that calls
 * the target's handler. The unbinder's unbind may run only once; it detaches those two listeners
 * and nulls every bound field.
 */
package com.dorvira.mark2.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.video.PSVideoPlayer;

public class RecordingDetailActivity$$ViewBinder<T extends RecordingDetailActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created first so the clickable views can be recorded in it as they are
    // bound. createUnbinder is the hook through which a subclass can supply its own unbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.no_items_text, "field 'noItemsText'");
    target.noItemsText = finder.castView(view, R.id.no_items_text, "field 'noItemsText'");
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
    view = finder.findRequiredView(source, R.id.desc, "field 'mDesc'");
    target.mDesc = finder.castView(view, R.id.desc, "field 'mDesc'");
    // The description passed to the Finder for this id names both the field and the click method,
    // since this one view serves both.
    view = finder.findRequiredView(source, R.id.post_comment_button, "field 'mCommentButton' and method 'onCommentButtonClick'");
    target.mCommentButton = finder.castView(view, R.id.post_comment_button, "field 'mCommentButton'");
    // The view is kept so unbind can remove the listener from this same view even after
    // target.mCommentButton has been nulled.
    unbinder.commentButtonView = view;
    // DebouncingOnClickListener routes clicks through doClick. The target's handler takes no
    // arguments, so the clicked view p0 is not passed on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCommentButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.comment_edit_text, "field 'mCommentEditText'");
    target.mCommentEditText = finder.castView(view, R.id.comment_edit_text, "field 'mCommentEditText'");
    view = finder.findRequiredView(source, R.id.userDetailsLayout, "field 'mUserDetailsLayout' and method 'onUserInfoClick'");
    target.mUserDetailsLayout = finder.castView(view, R.id.userDetailsLayout, "field 'mUserDetailsLayout'");
    unbinder.userDetailsLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUserInfoClick();
      }
    });
    view = finder.findRequiredView(source, R.id.userName, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.userName, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.userImage, "field 'mUserImage'");
    target.mUserImage = finder.castView(view, R.id.userImage, "field 'mUserImage'");
    view = finder.findRequiredView(source, R.id.video_player, "field 'mVideoView'");
    target.mVideoView = finder.castView(view, R.id.video_player, "field 'mVideoView'");
    view = finder.findRequiredView(source, R.id.contentHolder, "field 'mContentHolder'");
    target.mContentHolder = finder.castView(view, R.id.contentHolder, "field 'mContentHolder'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends RecordingDetailActivity> implements Unbinder {
    private T target;

    View commentButtonView;

    View userDetailsLayoutView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call finds target already null and fails here instead of touching cleared fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference marks the bindings as cleared and stops the unbinder holding on to
      // the activity.
      target = null;
    }

    protected void unbind(T target) {
      target.noItemsText = null;
      target.listView = null;
      target.mDesc = null;
      // Listeners are removed from the saved views rather than from the target fields, because
      // those fields are nulled in the same pass.
      commentButtonView.setOnClickListener(null);
      target.mCommentButton = null;
      target.mCommentEditText = null;
      userDetailsLayoutView.setOnClickListener(null);
      target.mUserDetailsLayout = null;
      target.mUserName = null;
      target.mUserImage = null;
      target.mVideoView = null;
      target.mContentHolder = null;
    }
  }
}
