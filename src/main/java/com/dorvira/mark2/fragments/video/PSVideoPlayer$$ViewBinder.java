/*
 * Connects PSVideoPlayer's annotated fields to views in its inflated layout and sends the video
 * surface's clicks to videoClick(). bind() looks up each required view, casting wherever the field
 * is narrower than View. It returns an InnerUnbinder that later nulls every field and removes the
 * click listener.
 */
package com.dorvira.mark2.fragments.video;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;
import com.dorvira.mark2.layout.ProgressBarView;

public class PSVideoPlayer$$ViewBinder<T extends PSVideoPlayer> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws if the id is absent, so every one of these ids must exist in the
    // bound layout.
    view = finder.findRequiredView(source, R.id.tap_to_play, "field 'tapToPlayText'");
    target.tapToPlayText = view;
    view = finder.findRequiredView(source, R.id.overlays, "field 'overlays'");
    target.overlays = view;
    view = finder.findRequiredView(source, R.id.loading_animation, "field 'loadingAnimation'");
    // castView casts to the field's declared type and fails with the given description if the view
    // has another type.
    target.loadingAnimation = finder.castView(view, R.id.loading_animation, "field 'loadingAnimation'");
    view = finder.findRequiredView(source, R.id.video_view, "field 'videoView' and method 'videoClick'");
    target.videoView = finder.castView(view, R.id.video_view, "field 'videoView'");
    // The view is kept on the unbinder so unbind() can detach the click listener from this same
    // view.
    unbinder.clickedView = view;
    // The debouncing listener drops taps that arrive in quick succession, so a double tap does not
    // call videoClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.videoClick();
      }
    });
    view = finder.findRequiredView(source, R.id.video_still, "field 'videoStill'");
    target.videoStill = finder.castView(view, R.id.video_still, "field 'videoStill'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.error_text, "field 'errorText'");
    target.errorText = finder.castView(view, R.id.error_text, "field 'errorText'");
    view = finder.findRequiredView(source, R.id.view_counter, "field 'mViewCountText'");
    target.mViewCountText = finder.castView(view, R.id.view_counter, "field 'mViewCountText'");
    view = finder.findRequiredView(source, R.id.view_counter_icon, "field 'mViewCountIcon'");
    target.mViewCountIcon = view;
    return unbinder;
  }

  /**
   * This is protected so a binder for a subclass can return its own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends PSVideoPlayer> implements Unbinder {
    private T target;

    View clickedView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind() throws, since target is nulled after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.tapToPlayText = null;
      target.overlays = null;
      target.loadingAnimation = null;
      clickedView.setOnClickListener(null);
      target.videoView = null;
      target.videoStill = null;
      target.progressBar = null;
      target.errorText = null;
      target.mViewCountText = null;
      target.mViewCountIcon = null;
    }
  }
}
