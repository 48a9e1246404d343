/*
 * Binds the two text views of a NoItemsViewHolder by resource id when bind is called, and returns
 * an unbinder that nulls the same two fields. That unbinder can be used only once.
 */
package com.dorvira.mark2.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class EndlessListAdapter$NoItemsViewHolder$$ViewBinder<T extends EndlessListAdapter.NoItemsViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with this description if the id is absent from source, and castView
    // converts the found view to the field's type.
    view = finder.findRequiredView(source, R.id.no_items_text, "field 'mNoItemsText'");
    target.mNoItemsText = finder.castView(view, R.id.no_items_text, "field 'mNoItemsText'");
    view = finder.findRequiredView(source, R.id.no_items_header, "field 'mNoItemsHeader'");
    target.mNoItemsHeader = finder.castView(view, R.id.no_items_header, "field 'mNoItemsHeader'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends EndlessListAdapter.NoItemsViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The first unbind nulls target, so any later call lands here and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mNoItemsText = null;
      target.mNoItemsHeader = null;
    }
  }
}
