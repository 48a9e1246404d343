/*
 * Looks up the required video_view SurfaceView in the source and stores it on a SplashVideoPlayer
 * target, returning an unbinder that clears that field. The unbinder drops its target after the
 * first unbind, so a second call throws IllegalStateException.
 */
package com.dorvira.mark2.fragments.video;

import android.view.SurfaceView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class SplashVideoPlayer$$ViewBinder<T extends SplashVideoPlayer> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.video_view, "field 'videoView'");
    // castView checks the found view against the field's SurfaceView type.
    target.videoView = finder.castView(view, R.id.video_view, "field 'videoView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SplashVideoPlayer> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.videoView = null;
    }
  }
}
