/*
 * Connects SplashActivity's fields and click handlers to the views in its layout. bind looks up
 * each view by resource id and stores it in the matching field, casting where the field is a
 * SplashVideoPlayer or ViewGroup. It also attaches debouncing click listeners that call the
 * activity's handlers. The returned InnerUnbinder keeps the four clicked views so that unbind can
 * detach their listeners and null the fields, and it can be used only once.
 */
package com.dorvira.mark2.activity;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.video.SplashVideoPlayer;

public class SplashActivity$$ViewBinder<T extends SplashActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // Created first so that each clicked view can be recorded on it as it is bound; a subclass can
    // supply its own through createUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The logo id fills the field named title. The quoted text names the field, or the field and
    // method, that the view is required for.
    view = finder.findRequiredView(source, R.id.logo, "field 'title'");
    target.title = view;
    view = finder.findRequiredView(source, R.id.subtitle1, "field 'subtitle1'");
    target.subtitle1 = view;
    view = finder.findRequiredView(source, R.id.subtitle2, "field 'subtitle2'");
    target.subtitle2 = view;
    view = finder.findRequiredView(source, R.id.bottom_layout, "field 'bottomView'");
    target.bottomView = view;
    view = finder.findRequiredView(source, R.id.preview, "field 'videoView'");
    target.videoView = finder.<SplashVideoPlayer>castView(view, R.id.preview, "field 'videoView'");
    view = finder.findRequiredView(source, R.id.previewHolder, "field 'videoHolder'");
    target.videoHolder = view;
    view = finder.findRequiredView(source, R.id.container, "field 'formHolder'");
    target.formHolder = finder.<ViewGroup>castView(view, R.id.container, "field 'formHolder'");
    view = finder.findRequiredView(source, R.id.button_email_login, "field 'emailLoginButton' and method 'emailLoginClicked'");
    target.emailLoginButton = view;
    // Kept on the unbinder as well as in the field, because unbind removes the listeners through
    // these references.
    unbinder.emailLoginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.emailLoginClicked();
      }
    });
    // The Google, Facebook and terms views have no field on the activity, so the unbinder's
    // references are the only ones kept.
    view = finder.findRequiredView(source, R.id.button_google_login, "method 'googleClicked'");
    unbinder.googleLoginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.googleClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.button_facebook_login, "method 'facebookClicked'");
    unbinder.facebookLoginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.facebookClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.terms_button, "method 'termsSelected'");
    unbinder.termsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.termsSelected();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SplashActivity> implements Unbinder {
    View emailLoginButtonView;
    View googleLoginButtonView;
    View facebookLoginButtonView;
    View termsButtonView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call throws, because target is nulled after the first unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears every field that bind set and removes all four click listeners, so the views no
     * longer call into the activity.
     */
    protected void unbind(T target) {
      target.title = null;
      target.subtitle1 = null;
      target.subtitle2 = null;
      target.bottomView = null;
      target.videoView = null;
      target.videoHolder = null;
      target.formHolder = null;
      emailLoginButtonView.setOnClickListener(null);
      target.emailLoginButton = null;
      googleLoginButtonView.setOnClickListener(null);
      facebookLoginButtonView.setOnClickListener(null);
      termsButtonView.setOnClickListener(null);
    }
  }
}
