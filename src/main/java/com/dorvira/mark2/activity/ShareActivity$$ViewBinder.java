/*
 * Connects ShareActivity's fields and click handlers to the views of its layout, and lets them be
 * released again. bind looks up each required view in the source by id and stores it in the
 * matching target field. For clickable views it also attaches a debouncing listener that calls the
 * target's handler, and keeps its own reference to the view in an InnerUnbinder. Calling unbind on
 * that InnerUnbinder detaches those listeners and nulls the target's fields. It may be called only
 * once.
 */
package com.dorvira.mark2.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class ShareActivity$$ViewBinder<T extends ShareActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so that each clickable view can be recorded in it as soon as
    // it is found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The quoted text describes the binding and appears in the error raised when the layout has no
    // view with this id.
    view = finder.findRequiredView(source, R.id.share_unavailable_text, "field 'shareUnavailableText'");
    target.shareUnavailableText = view;
    view = finder.findRequiredView(source, R.id.toggle_button_holder, "field 'toggleButtonHolder'");
    target.toggleButtonHolder = view;
    view = finder.findRequiredView(source, R.id.makePublicToggleButton, "field 'makePublicToggleButton' and method 'onMakePublicToggleClick'");
    target.makePublicToggleButton = view;
    // The unbinder holds its own reference because unbind clears the listener through it. The
    // share button has no target field at all, so for that view this reference is the only one.
    unbinder.makePublicToggleButtonView = view;
    // The debouncing listener ignores clicks that arrive in quick succession, so a double tap runs
    // the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMakePublicToggleClick();
      }
    });
    view = finder.findRequiredView(source, R.id.facebookToggleButton, "field 'facebookToggleButton' and method 'onFacebookToggleClick'");
    target.facebookToggleButton = view;
    unbinder.facebookToggleButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookToggleClick();
      }
    });
    view = finder.findRequiredView(source, R.id.twitterToggleButton, "field 'twitterToggleButton' and method 'onTwitterToggleClick'");
    target.twitterToggleButton = view;
    unbinder.twitterToggleButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTwitterToggleClick();
      }
    });
    view = finder.findRequiredView(source, R.id.facebookButton, "field 'facebookButton' and method 'onFacebookButtonClick'");
    target.facebookButton = view;
    unbinder.facebookButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.twitterButton, "field 'twitterButton' and method 'onTwitterButtonClick'");
    target.twitterButton = view;
    unbinder.twitterButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTwitterButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.vineButton, "field 'vineButton' and method 'onVineButtonClick'");
    target.vineButton = view;
    unbinder.vineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVineButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.messengerButton, "field 'messengerButton' and method 'onMessengerButtonClick'");
    target.messengerButton = view;
    unbinder.messengerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessengerButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.instagramButton, "field 'instagramButton' and method 'onInstagramButtonClick'");
    target.instagramButton = view;
    unbinder.instagramButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInstagramButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.video_still, "field 'videoStill'");
    // castView converts the view to the field's declared type, so a layout entry of the wrong
    // widget type fails here with the same description.
    target.videoStill = finder.castView(view, R.id.video_still, "field 'videoStill'");
    view = finder.findRequiredView(source, R.id.video_desc, "field 'videoDesc'");
    target.videoDesc = finder.castView(view, R.id.video_desc, "field 'videoDesc'");
    // The share button is bound only for its click handler; nothing is stored on the target.
    view = finder.findRequiredView(source, R.id.shareButton, "method 'onShareButtonClick'");
    unbinder.shareButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareButtonClick();
      }
    });
    return unbinder;
  }

  /**
   * Overridable hook that lets a subclass supply its own InnerUnbinder, for example one that
   * clears extra bindings.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ShareActivity> implements Unbinder {
    /**
     * Non-null from construction until the first unbind; null marks the bindings as already
     * cleared.
     */
    private T target;

    /**
     * Each field below is set in bind only for a view that received a click listener, so unbind
     * can remove that listener.
     */
    View makePublicToggleButtonView;

    View facebookToggleButtonView;

    View twitterToggleButtonView;

    View facebookButtonView;

    View twitterButtonView;

    View vineButtonView;

    View messengerButtonView;

    View instagramButtonView;

    View shareButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call fails here instead of reaching null view references.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Cleared after the per-field work so that the next call trips the guard above.
      target = null;
    }

    /**
     * For each view, the listener is removed before the target field is nulled. The target is left
     * with no view references, and none of the bound views keeps calling back into it.
     */
    protected void unbind(T target) {
      target.shareUnavailableText = null;
      target.toggleButtonHolder = null;
      makePublicToggleButtonView.setOnClickListener(null);
      target.makePublicToggleButton = null;
      facebookToggleButtonView.setOnClickListener(null);
      target.facebookToggleButton = null;
      twitterToggleButtonView.setOnClickListener(null);
      target.twitterToggleButton = null;
      facebookButtonView.setOnClickListener(null);
      target.facebookButton = null;
      twitterButtonView.setOnClickListener(null);
      target.twitterButton = null;
      vineButtonView.setOnClickListener(null);
      target.vineButton = null;
      messengerButtonView.setOnClickListener(null);
      target.messengerButton = null;
      instagramButtonView.setOnClickListener(null);
      target.instagramButton = null;
      target.videoStill = null;
      target.videoDesc = null;
      shareButtonView.setOnClickListener(null);
    }
  }
}
