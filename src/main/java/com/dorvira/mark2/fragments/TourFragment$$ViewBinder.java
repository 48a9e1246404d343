/*
 * Wires the image view and the text holder of a tour page layout into a TourFragment and returns
 * an unbinder that clears them again. bind looks up each view by id, casts it to the field's type
 * and stores it on the target, and fails if the id is missing from source. The returned
 * InnerUnbinder keeps the target only until unbind nulls both fields.
 */
package com.dorvira.mark2.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class TourFragment$$ViewBinder<T extends TourFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.splash_image, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.splash_image, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.page_text_holder, "field 'descriptionHolder'");
    target.descriptionHolder = finder.castView(view, R.id.page_text_holder, "field 'descriptionHolder'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends TourFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is dropped after the first unbind, so a second call on the same unbinder throws
      // instead of silently doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mImageView = null;
      target.descriptionHolder = null;
    }
  }
}
