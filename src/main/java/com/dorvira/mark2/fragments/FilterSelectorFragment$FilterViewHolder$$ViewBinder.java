/*
 * Binds the name text and thumbnail image of one filter row to a
 * FilterSelectorFragment.FilterViewHolder. bind finds each view by id, casts it into the holder's
 * fields and returns an unbinder. That unbinder nulls both fields once and throws on any later
 * call.
 */
package com.dorvira.mark2.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class FilterSelectorFragment$FilterViewHolder$$ViewBinder<T extends FilterSelectorFragment.FilterViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    View view;
    // Both views are required, so a row layout lacking either id fails at bind time.
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.thumb, "field 'mThumb'");
    target.mThumb = finder.castView(view, R.id.thumb, "field 'mThumb'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends FilterSelectorFragment.FilterViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target is cleared after the first unbind, so repeating it throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mName = null;
      target.mThumb = null;
    }
  }
}
