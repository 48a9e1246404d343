/*
 * Connects the edit-profile fragment to its layout. It looks up the avatar, the four text fields
 * and the save button by id, casts them into the fragment's fields, and attaches debounced click
 * listeners to the avatar, save and cancel views that call the matching fragment methods. The
 * returned unbinder keeps those three clickable views so it can detach their listeners and null
 * the fields when the view goes away.
 */
package com.dorvira.mark2.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class EditDetailsFragment$$ViewBinder<T extends EditDetailsFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each required lookup fails at bind time if the id is absent, and the failure message names
    // the field or method.
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar' and method 'onAvatarClick'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    // The view is kept on the unbinder so that unbind can still remove its listener while it nulls
    // the target's fields.
    unbinder.avatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAvatarClick();
      }
    });
    view = finder.findRequiredView(source, R.id.edit_username, "field 'mUserNameEditText'");
    target.mUserNameEditText = finder.castView(view, R.id.edit_username, "field 'mUserNameEditText'");
    view = finder.findRequiredView(source, R.id.edit_email, "field 'mEmailEditText'");
    target.mEmailEditText = finder.castView(view, R.id.edit_email, "field 'mEmailEditText'");
    view = finder.findRequiredView(source, R.id.edit_password, "field 'mPasswordEditText'");
    target.mPasswordEditText = finder.castView(view, R.id.edit_password, "field 'mPasswordEditText'");
    view = finder.findRequiredView(source, R.id.edit_about, "field 'about'");
    target.about = finder.castView(view, R.id.edit_about, "field 'about'");
    view = finder.findRequiredView(source, R.id.button_save, "field 'mSaveButton' and method 'onSaveClick'");
    target.mSaveButton = finder.castView(view, R.id.button_save, "field 'mSaveButton'");
    unbinder.saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSaveClick();
      }
    });
    // Cancel has a click method but no field, so its view is reachable later only through
    // cancelView.
    view = finder.findRequiredView(source, R.id.button_cancel, "method 'onCancelClick'");
    unbinder.cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends EditDetailsFragment> implements Unbinder {
    private T target;

    View avatarView;

    View saveView;

    View cancelView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clearing the listeners stops clicks from calling into a fragment whose view bindings are
     * gone.
     */
    protected void unbind(T target) {
      avatarView.setOnClickListener(null);
      target.avatar = null;
      target.mUserNameEditText = null;
      target.mEmailEditText = null;
      target.mPasswordEditText = null;
      target.about = null;
      saveView.setOnClickListener(null);
      target.mSaveButton = null;
      cancelView.setOnClickListener(null);
    }
  }
}
