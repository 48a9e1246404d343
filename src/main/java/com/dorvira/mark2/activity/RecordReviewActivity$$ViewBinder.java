/*
 * Binds RecordReviewActivity's views with ButterKnife. Each required view is looked up in the
 * source layout and stored in the matching field of the target activity. The finish button, share
 * button and share holder also get debounced click handlers that call onFinishClick or
 * onShareButtonClick. The returned InnerUnbinder keeps those three clicked views, so unbind can
 * detach their listeners after the target's fields are cleared. Unbinding works once; a second
 * call throws IllegalStateException.
 */
package com.dorvira.mark2.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.video.PSVideoPlayer;
import com.dorvira.mark2.layout.ProgressBarView;

public class RecordReviewActivity$$ViewBinder<T extends RecordReviewActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails when the id is not in the layout; the description text names the
    // field or method the view was wanted for, for that error message.
    view = finder.findRequiredView(source, R.id.process_holder, "field 'processHolder'");
    // processHolder is a plain View field, so it is stored without a cast.
    target.processHolder = view;
    view = finder.findRequiredView(source, R.id.process_text, "field 'processText'");
    // castView converts the found view to the field's declared type, here TextView, and reports
    // the id and description if the view has another type.
    target.processText = finder.castView(view, R.id.process_text, "field 'processText'");
    view = finder.findRequiredView(source, R.id.process_progress, "field 'processProgress'");
    target.processProgress = finder.castView(view, R.id.process_progress, "field 'processProgress'");
    view = finder.findRequiredView(source, R.id.captionText, "field 'captionText'");
    target.captionText = finder.castView(view, R.id.captionText, "field 'captionText'");
    view = finder.findRequiredView(source, R.id.reviewVideoView, "field 'videoView'");
    // The reviewVideoView view must be a PSVideoPlayer for this cast to succeed.
    target.videoView = finder.castView(view, R.id.reviewVideoView, "field 'videoView'");
    view = finder.findRequiredView(source, R.id.finishButton, "field 'finishButton' and method 'onFinishClick'");
    target.finishButton = view;
    // The unbinder keeps its own reference because unbind clears target.finishButton but still
    // needs the view to remove its listener.
    unbinder.finishButtonView = view;
    // DebouncingOnClickListener keeps rapid repeated taps from running the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFinishClick();
      }
    });
    view = finder.findRequiredView(source, R.id.share_button, "field 'shareButton' and method 'onShareButtonClick'");
    target.shareButton = view;
    unbinder.shareButtonView = view;
    // Both this button and the holder below route to the same onShareButtonClick method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onShareButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.private_button, "field 'privateButton'");
    target.privateButton = finder.castView(view, R.id.private_button, "field 'privateButton'");
    view = finder.findRequiredView(source, R.id.public_button, "field 'publicButton'");
    target.publicButton = finder.castView(view, R.id.public_button, "field 'publicButton'");
    // The holder has no field on the activity; only its click listener is wired, so the unbinder
    // is the only place that keeps it.
    view = finder.findRequiredView(source, R.id.share_button_holder, "method 'onShareButtonClick'");
    unbinder.shareButtonHolderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onShareButtonClick();
      }
    });
    return unbinder;
  }

  /**
   * Subclasses can override this to supply their own InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the bound target until unbind and the views whose click listeners must be removed.
   */
  protected static class InnerUnbinder<T extends RecordReviewActivity> implements Unbinder {
    private T target;

    View finishButtonView;

    View shareButtonView;

    View shareButtonHolderView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target marks bindings that were already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears each bound field on the target and removes all three click listeners, using the views
     * saved at bind time.
     */
    protected void unbind(T target) {
      target.processHolder = null;
      target.processText = null;
      target.processProgress = null;
      target.captionText = null;
      target.videoView = null;
      finishButtonView.setOnClickListener(null);
      target.finishButton = null;
      shareButtonView.setOnClickListener(null);
      target.shareButton = null;
      target.privateButton = null;
      target.publicButton = null;
      shareButtonHolderView.setOnClickListener(null);
    }
  }
}
