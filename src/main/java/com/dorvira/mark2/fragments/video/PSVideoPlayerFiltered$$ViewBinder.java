/*
 * Connects a PSVideoPlayerFiltered instance to the views of its inflated layout, and later undoes
 * that link. bind looks up each required view by id in source, casts it where the field has a
 * narrower type than View, stores it on the target, and routes clicks on the root view to
 * videoClick through a debouncing listener. The returned InnerUnbinder holds the target and that
 * root view, so unbind can null the four fields and detach the click listener; calling unbind a
 * second time throws IllegalStateException.
 */
package com.dorvira.mark2.fragments.video;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;
import com.dorvira.mark2.layout.ProgressBarView;

public class PSVideoPlayerFiltered$$ViewBinder<T extends PSVideoPlayerFiltered> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.tap_to_play, "field 'tapToPlayText'");
    target.tapToPlayText = view;
    view = finder.findRequiredView(source, R.id.loading_animation, "field 'loadingAnimation'");
    target.loadingAnimation = finder.castView(view, R.id.loading_animation, "field 'loadingAnimation'");
    view = finder.findRequiredView(source, R.id.video_holder, "field 'videoHolder'");
    target.videoHolder = finder.castView(view, R.id.video_holder, "field 'videoHolder'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.root_view, "method 'videoClick'");
    // The root view has no field on the target, so it is kept here because unbind needs it to
    // remove the click listener.
    unbinder.rootView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.videoClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends PSVideoPlayerFiltered> implements Unbinder {
    private T target;

    View rootView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.tapToPlayText = null;
      target.loadingAnimation = null;
      target.videoHolder = null;
      target.progressBar = null;

      rootView.setOnClickListener(null);
    }
  }
}
