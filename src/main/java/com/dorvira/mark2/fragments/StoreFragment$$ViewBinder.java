/*
 * Binds StoreFragment's one RecyclerView field from the source by id and returns an unbinder that
 * nulls it. No listeners are attached, so the unbinder keeps only the target, and clearing that
 * target makes a second unbind throw.
 */
package com.dorvira.mark2.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class StoreFragment$$ViewBinder<T extends StoreFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Throws when store_popular is missing; castView also requires the view to be a RecyclerView.
    view = finder.findRequiredView(source, R.id.store_popular, "field 'mListView'");
    target.mListView = (RecyclerView) finder.castView(view, R.id.store_popular, "field 'mListView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends StoreFragment> implements Unbinder {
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
      target.mListView = null;
    }
  }
}
