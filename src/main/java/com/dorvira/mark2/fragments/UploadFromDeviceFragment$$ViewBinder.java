/*
 * Connects an upload form's layout to an UploadFromDeviceFragment: six view fields plus click
 * handlers for the next and choose-file buttons. bind fills each field from its required view, and
 * for both buttons it installs a debouncing listener that calls onNextClick or onChooseFileClick
 * on the target. The returned InnerUnbinder keeps those two views so that unbind can null the
 * fields and detach both listeners.
 */
package com.dorvira.mark2.fragments;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class UploadFromDeviceFragment$$ViewBinder<T extends UploadFromDeviceFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.path_text, "field 'pathText'");
    target.pathText = finder.castView(view, R.id.path_text, "field 'pathText'");
    view = finder.findRequiredView(source, R.id.edit_name, "field 'userName'");
    target.userName = finder.castView(view, R.id.edit_name, "field 'userName'");
    view = finder.findRequiredView(source, R.id.country, "field 'countrySpinner'");
    target.countrySpinner = finder.castView(view, R.id.country, "field 'countrySpinner'");
    view = finder.findRequiredView(source, R.id.edit_beat_name, "field 'beatName'");
    target.beatName = finder.castView(view, R.id.edit_beat_name, "field 'beatName'");
    view = finder.findRequiredView(source, R.id.upload_terms, "field 'uploadTerms'");
    target.uploadTerms = finder.castView(view, R.id.upload_terms, "field 'uploadTerms'");
    view = finder.findRequiredView(source, R.id.button_next, "field 'finishButton' and method 'onNextClick'");
    target.finishButton = finder.castView(view, R.id.button_next, "field 'finishButton'");
    // The view is kept on the unbinder so its listener can still be removed after finishButton has
    // been nulled.
    unbinder.nextButtonView = view;
    // The debouncing listener ignores clicks that arrive before it re-enables itself, so a fast
    // double tap runs onNextClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onNextClick();
      }
    });
    // choose_file has no field, so the unbinder's reference is the only way to detach its listener
    // later.
    view = finder.findRequiredView(source, R.id.choose_file, "method 'onChooseFileClick'");
    unbinder.chooseFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onChooseFileClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends UploadFromDeviceFragment> implements Unbinder {
    View nextButtonView;
    View chooseFileView;
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws because the target has already been released.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.pathText = null;
      target.userName = null;
      target.countrySpinner = null;
      target.beatName = null;
      target.uploadTerms = null;
      nextButtonView.setOnClickListener(null);
      target.finishButton = null;
      chooseFileView.setOnClickListener(null);
    }
  }
}
