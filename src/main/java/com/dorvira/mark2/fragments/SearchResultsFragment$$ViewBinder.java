/*
 * Connects the fragment's results list to its view and later disconnects it. bind finds the
 * required view with id search_results in the source, casts it into the target's resultsView
 * field, and returns an InnerUnbinder that holds the target. Calling unbind on that object clears
 * the field and then forgets the target.
 */
package com.dorvira.mark2.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class SearchResultsFragment$$ViewBinder<T extends SearchResultsFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> viewBinding = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.search_results, "field 'resultsView'");
    target.resultsView = finder.castView(view, R.id.search_results, "field 'resultsView'");
    return viewBinding;
  }

  /**
   * Protected so that a subclass can return its own InnerUnbinder, which can clear more fields by
   * overriding unbind(T).
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends SearchResultsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is set to null after the first unbind, so a second call fails here instead of
      // clearing the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.resultsView = null;
    }
  }
}
