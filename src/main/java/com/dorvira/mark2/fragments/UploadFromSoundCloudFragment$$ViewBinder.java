/*
 * Connects the upload fragment to its layout: each required view is looked up by id, cast to its
 * field type and stored on the fragment. The login, logout, select, upload and change-track
 * buttons get click listeners that call the fragment's handler methods. The returned unbinder
 * keeps its own references to those five clickable views, so that unbind can detach their
 * listeners while nulling the fragment's fields. Each unbinder can unbind only once.
 */
package com.dorvira.mark2.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class UploadFromSoundCloudFragment$$ViewBinder<T extends UploadFromSoundCloudFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = (View) finder.findRequiredView(source, R.id.selected_track_holder, "field 'trackHolder'");
    target.trackHolder = (ViewGroup) finder.castView(view, R.id.selected_track_holder, "field 'trackHolder'");
    view = (View) finder.findRequiredView(source, R.id.intro_text, "field 'introText'");
    target.introText = (TextView) finder.castView(view, R.id.intro_text, "field 'introText'");
    // The login button field is a plain View, so it is stored without a cast; the unbinder also
    // keeps the view so its listener can be removed later.
    view = (View) finder.findRequiredView(source, R.id.soundcloud_login_button, "field 'soundcloudLoginButton' and method 'onSoundcloudLoginClick'");
    target.soundcloudLoginButton = view;
    unbinder.loginButtonView = view;
    // DebouncingOnClickListener is ButterKnife's listener that ignores a click arriving before the
    // previous one has been handled, so a quick double tap calls onSoundcloudLoginClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSoundcloudLoginClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.soundcloud_logout_button, "field 'soundcloudLogoutButton' and method 'onSoundcloudLogoutClick'");
    target.soundcloudLogoutButton = view;
    unbinder.logoutButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSoundcloudLogoutClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.track_image, "field 'trackImage'");
    target.trackImage = (ImageView) finder.castView(view, R.id.track_image, "field 'trackImage'");
    view = (View) finder.findRequiredView(source, R.id.track_title, "field 'trackTitle'");
    target.trackTitle = (TextView) finder.castView(view, R.id.track_title, "field 'trackTitle'");
    // select_track_button and change_track_button both lead to onSelectClick, so either one opens
    // the track picker.
    view = (View) finder.findRequiredView(source, R.id.select_track_button, "field 'selectTrackButton' and method 'onSelectClick'");
    target.selectTrackButton = view;
    unbinder.selectTrackButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSelectClick();
      }
    });
    // next_button backs both the uploadButton field, which gets the Button cast, and
    // onUploadClick; the raw view is kept for unbinding.
    view = (View) finder.findRequiredView(source, R.id.next_button, "field 'uploadButton' and method 'onUploadClick'");
    target.uploadButton = (Button) finder.castView(view, R.id.next_button, "field 'uploadButton'");
    unbinder.uploadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUploadClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.terms_checkbox, "field 'termsCheckbox'");
    target.termsCheckbox = (CheckBox) finder.castView(view, R.id.terms_checkbox, "field 'termsCheckbox'");
    view = (View) finder.findRequiredView(source, R.id.upload_terms, "field 'uploadTerms'");
    target.uploadTerms = (TextView) finder.castView(view, R.id.upload_terms, "field 'uploadTerms'");
    view = (View) finder.findRequiredView(source, R.id.i_agree, "field 'iAgreeText'");
    target.iAgreeText = (TextView) finder.castView(view, R.id.i_agree, "field 'iAgreeText'");
    view = (View) finder.findRequiredView(source, R.id.genre_holder, "field 'genreHolder'");
    // genreHolder is typed as View, so no cast is needed.
    target.genreHolder = view;
    view = (View) finder.findRequiredView(source, R.id.genre_spinner, "field 'genreSpinner'");
    target.genreSpinner = (Spinner) finder.castView(view, R.id.genre_spinner, "field 'genreSpinner'");
    // change_track_button has no field on the fragment; only the unbinder holds it, so that its
    // listener can be cleared.
    view = (View) finder.findRequiredView(source, R.id.change_track_button, "method 'onSelectClick'");
    unbinder.changeTrackButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSelectClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends UploadFromSoundCloudFragment> implements Unbinder {
    private T target;

    /**
     * These five fields mirror the views that bind gives click listeners to; they are set only in
     * bind, so unbind depends on bind having run first.
     */
    View loginButtonView;

    View logoutButtonView;

    View selectTrackButtonView;

    View uploadButtonView;

    View changeTrackButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is cleared after the first unbind, so a second call throws rather than
      // repeating the clean-up.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.trackHolder = null;
      target.introText = null;
      // Listeners are removed through the unbinder's own view references, because the fragment's
      // fields are being nulled in the same pass.
      loginButtonView.setOnClickListener(null);
      target.soundcloudLoginButton = null;
      logoutButtonView.setOnClickListener(null);
      target.soundcloudLogoutButton = null;
      target.trackImage = null;
      target.trackTitle = null;
      selectTrackButtonView.setOnClickListener(null);
      target.selectTrackButton = null;
      uploadButtonView.setOnClickListener(null);
      target.uploadButton = null;
      target.termsCheckbox = null;
      target.uploadTerms = null;
      target.iAgreeText = null;
      target.genreHolder = null;
      target.genreSpinner = null;
      changeTrackButtonView.setOnClickListener(null);
    }
  }
}
