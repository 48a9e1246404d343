/*
 * Connects RecordReviewFilterActivity's fields to the views in its layout and routes their clicks
 * back to it. bind looks up each required view by id in source. Typed fields get the view through
 * castView, while fields declared as plain View get it directly. The finish button, the share
 * button and the share button holder each get a debounced click listener that calls the target.
 * share_button and share_button_holder both end in onShareButtonClick. InnerUnbinder keeps the
 * three clicked views so unbind can detach their listeners, and it can run only once.
 */
package com.dorvira.mark2.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.video.PSVideoPlayerFiltered;
import com.dorvira.mark2.layout.ProgressBarView;

// Generated code from Butter Knife. Do not modify!
public class RecordReviewFilterActivity$$ViewBinder<T extends RecordReviewFilterActivity> implements ViewBinder<T> {
  /**
   * Each findRequiredView makes the bind fail if the layout lacks that id, so every id listed here
   * must exist in the layout the activity has already set.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);

    View view;
    view = finder.findRequiredView(source, R.id.process_holder, "field 'processHolder'");
    // processHolder is declared as a plain View on the target, so no castView step is needed here,
    // unlike the typed fields around it.
    target.processHolder = view;
    view = finder.findRequiredView(source, R.id.process_text, "field 'processText'");
    target.processText = finder.castView(view, R.id.process_text, "field 'processText'");
    view = finder.findRequiredView(source, R.id.process_progress, "field 'processProgress'");
    target.processProgress = finder.castView(view, R.id.process_progress, "field 'processProgress'");
    view = finder.findRequiredView(source, R.id.captionText, "field 'captionText'");
    target.captionText = finder.castView(view, R.id.captionText, "field 'captionText'");
    view = finder.findRequiredView(source, R.id.reviewVideoView, "field 'videoView'");
    target.videoView = finder.castView(view, R.id.reviewVideoView, "field 'videoView'");
    view = finder.findRequiredView(source, R.id.video_holder, "field 'videoHolder'");
    target.videoHolder = finder.castView(view, R.id.video_holder, "field 'videoHolder'");
    view = finder.findRequiredView(source, R.id.finishButton, "field 'finishButton' and method 'onFinishClick'");
    target.finishButton = view;
    // The view is also kept in the unbinder because unbind nulls target.finishButton before it
    // could be used to detach this listener.
    unbinder.finishButtonView = view;
    // The debouncing listener ignores repeated taps that arrive in quick succession, so a double
    // tap does not start two finish flows.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onFinishClick();
      }
    });
    view = finder.findRequiredView(source, R.id.share_button, "field 'shareButton' and method 'onShareButtonClick'");
    target.shareButton = view;
    unbinder.shareButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onShareButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.private_button, "field 'privateButton'");
    target.privateButton = finder.castView(view, R.id.private_button, "field 'privateButton'");
    view = finder.findRequiredView(source, R.id.public_button, "field 'publicButton'");
    target.publicButton = finder.castView(view, R.id.public_button, "field 'publicButton'");
    view = finder.findRequiredView(source, R.id.filter_selector_holder, "field 'filterSelectorHolder'");
    target.filterSelectorHolder = finder.castView(view, R.id.filter_selector_holder, "field 'filterSelectorHolder'");
    // This binding is method-only, so the holder view is stored only in the unbinder and never on
    // the target.
    view = finder.findRequiredView(source, R.id.share_button_holder, "method 'onShareButtonClick'");
    unbinder.shareButtonHolderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onShareButtonClick();
      }
    });
    return unbinder;
  }

  /**
   * This is a protected factory, so a subclass binder can supply its own InnerUnbinder subclass
   * without rewriting bind.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * The unbinder holds the target until unbind, plus the views whose click listeners it must
   * remove.
   */
  protected static class InnerUnbinder<T extends RecordReviewFilterActivity> implements Unbinder {
    private T target;

    View finishButtonView;

    View shareButtonView;

    View shareButtonHolderView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target means unbind already ran, so a second call throws instead of touching
      // cleared fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    /**
     * It clears every bound field and removes the three click listeners, because the anonymous
     * listeners capture the target and would otherwise keep it reachable from the views.
     */
    protected void unbind(T target) {
      target.processHolder = null;
      target.processText = null;
      target.processProgress = null;
      target.captionText = null;
      target.videoView = null;
      target.videoHolder = null;
      finishButtonView.setOnClickListener(null);
      target.finishButton = null;
      shareButtonView.setOnClickListener(null);
      target.shareButton = null;
      target.privateButton = null;
      target.publicButton = null;
      target.filterSelectorHolder = null;

      shareButtonHolderView.setOnClickListener(null);
    }
  }
}
