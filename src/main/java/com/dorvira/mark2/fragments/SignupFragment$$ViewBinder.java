/*
 * Looks up each view that SignupFragment needs in the given source and stores it in the fragment's
 * fields. It also wires the create button and the already-registered text to signupClicked and
 * alreadyRegisteredClicked through debouncing click listeners. bind returns an InnerUnbinder that
 * holds both clickable views, so unbind can later null the fields and detach those listeners.
 * unbind works once; a second call throws because the first one clears the target reference.
 */
package com.dorvira.mark2.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class SignupFragment$$ViewBinder<T extends SignupFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws when the id is missing, so every view here must exist in the
    // inflated layout; the description string only feeds that error message.
    view = finder.findRequiredView(source, R.id.form_holder, "field 'formHolder'");
    target.formHolder = view;
    view = finder.findRequiredView(source, R.id.edit_username, "field 'mUserNameEditText'");
    target.mUserNameEditText = (EditText) finder.castView(view, R.id.edit_username, "field 'mUserNameEditText'");
    view = finder.findRequiredView(source, R.id.edit_email, "field 'mEmailEditText'");
    target.mEmailEditText = (EditText) finder.castView(view, R.id.edit_email, "field 'mEmailEditText'");
    view = finder.findRequiredView(source, R.id.edit_password, "field 'mPasswordEditText'");
    target.mPasswordEditText = (EditText) finder.castView(view, R.id.edit_password, "field 'mPasswordEditText'");
    // The description names both a field and a method because this one view is mSignupButton and
    // also the click source for signupClicked.
    view = finder.findRequiredView(source, R.id.button_create, "field 'mSignupButton' and method 'signupClicked'");
    target.mSignupButton = (Button) finder.castView(view, R.id.button_create, "field 'mSignupButton'");
    // Kept in the unbinder because unbind nulls the fragment's button field but still has to
    // remove the listener from this exact view.
    unbinder.buttonCreateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.signupClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.blackout, "field 'blackout'");
    target.blackout = view;
    // alreadyRegisteredText has no field in the fragment, so this unbinder reference is the only
    // handle left for clearing its listener.
    view = finder.findRequiredView(source, R.id.alreadyRegisteredText, "method 'alreadyRegisteredClicked'");
    unbinder.alreadyRegisteredView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.alreadyRegisteredClicked();
      }
    });
    return unbinder;
  }

  /**
   * Protected so that a subclass binder can return its own InnerUnbinder subclass.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SignupFragment> implements Unbinder {
    private T target;

    View buttonCreateView;
    View alreadyRegisteredView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Clearing target marks the bindings as released, so the check above makes any repeated
      // unbind throw.
      target = null;
    }

    /**
     * Nulls the fragment's view fields and detaches both click listeners, so the views stop
     * calling into the fragment.
     */
    protected void unbind(T target) {
      target.formHolder = null;
      target.mUserNameEditText = null;
      target.mEmailEditText = null;
      target.mPasswordEditText = null;
      buttonCreateView.setOnClickListener(null);
      target.mSignupButton = null;
      target.blackout = null;
      alreadyRegisteredView.setOnClickListener(null);
    }
  }
}
