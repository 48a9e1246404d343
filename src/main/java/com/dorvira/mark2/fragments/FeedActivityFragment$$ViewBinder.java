/*
 * Looks up the views a FeedActivityFragment needs in its inflated layout, assigns them to the
 * fragment's fields, and routes clicks on the new-items indicator to the fragment. bind fetches
 * each required view by id through the Finder and casts it to the field's type. It then returns an
 * InnerUnbinder that has kept the indicator view. unbind clears that view's click listener and
 * nulls every bound field, and it may run only once for each bind.
 */
package com.dorvira.mark2.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class FeedActivityFragment$$ViewBinder<T extends FeedActivityFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'refreshLayout'");
    target.refreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'refreshLayout'");
    // One found view serves both as a field and as a click target. It is stored on the unbinder so
    // that unbind can detach the listener later.
    view = finder.findRequiredView(source, R.id.newItemsIndicator, "field 'newItemsIndicator' and method 'newItemsIndicatorClicked'");
    target.newItemsIndicator = finder.castView(view, R.id.newItemsIndicator, "field 'newItemsIndicator'");
    unbinder.newItemsIndicatorView = view;
    // Clicks are forwarded to newItemsIndicatorClicked; the debouncing listener drops clicks that
    // arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.newItemsIndicatorClicked();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends FeedActivityFragment> implements Unbinder {
    private T target;

    View newItemsIndicatorView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target is nulled after the first unbind, so a second call fails here instead of touching
      // the fragment again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.listView = null;
      target.refreshLayout = null;
      // The listener is detached before the fields are cleared, so a late click cannot call back
      // into a fragment whose views are gone.
      newItemsIndicatorView.setOnClickListener(null);
      target.newItemsIndicator = null;
    }
  }
}
