/*
 * Connects LoginFragment's annotated fields and click methods to the views in its layout. bind
 * looks up each id in the source, fails if a required view is missing, and casts it where the
 * field has a narrower type. It attaches debouncing click listeners that call the fragment's
 * methods. The views holding those listeners are kept in the returned unbinder, so unbind can
 * detach them and null the fragment's fields. An unbinder can be used once; a second unbind
 * throws.
 */
package com.dorvira.mark2.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class LoginFragment$$ViewBinder<T extends com.dorvira.mark2.fragments.LoginFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string is used only in the error raised when the view is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.form_holder, "field 'formHolder'");
    target.formHolder = view;
    view = finder.findRequiredView(source, R.id.edit_password, "field 'mPasswordEditText'");
    target.mPasswordEditText = finder.castView(view, R.id.edit_password, "field 'mPasswordEditText'");
    // This one view serves both as the mLoginButton field and as the target of loginClicked, so it
    // is looked up once.
    view = finder.findRequiredView(source, R.id.button_login, "field 'mLoginButton' and method 'loginClicked'");
    target.mLoginButton = finder.castView(view, R.id.button_login, "field 'mLoginButton'");
    // Kept so unbind can remove the click listener without going back through the fragment's
    // field, which it also clears.
    unbinder.loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.loginClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.edit_email, "field 'mEmailEditText'");
    target.mEmailEditText = finder.castView(view, R.id.edit_email, "field 'mEmailEditText'");
    view = finder.findRequiredView(source, R.id.blackout, "field 'blackout'");
    target.blackout = view;
    // This view is bound only for its click method and is stored in no fragment field.
    view = finder.findRequiredView(source, R.id.noAccountText, "method 'noAccountClicked'");
    unbinder.noAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.noAccountClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.forgotPasswordText, "method 'forgotPasswordClicked'");
    unbinder.forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.forgotPasswordClicked();
      }
    });
    return unbinder;
  }

  /**
   * Subclasses can override this to return their own unbinder subtype.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends com.dorvira.mark2.fragments.LoginFragment> implements Unbinder {
    /**
     * Set to null after the first unbind, which marks the bindings as cleared.
     */
    private T target;

    View loginButtonView;
    View noAccountView;
    View forgotPasswordView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call fails instead of quietly doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears every field that bind set and removes all three click listeners, so the fragment no
     * longer refers to the released views.
     */
    protected void unbind(T target) {
      target.formHolder = null;
      target.mPasswordEditText = null;
      loginButtonView.setOnClickListener(null);
      target.mLoginButton = null;
      target.mEmailEditText = null;
      target.blackout = null;
      noAccountView.setOnClickListener(null);
      forgotPasswordView.setOnClickListener(null);
    }
  }
}
