/*
 * Wires up TourActivity's views once its layout is set. bind looks up the list, the splash overlay
 * and the record button through the Finder, stores the first two in the activity's fields and
 * routes button clicks to onFABClick. The returned InnerUnbinder keeps the button so that unbind
 * can null the fields and remove its listener; unbind may run only once.
 */
package com.dorvira.mark2.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class TourActivity$$ViewBinder<T extends TourActivity> implements ViewBinder<T> {
    @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails when the id is missing, and the quoted text names the member in that
    // error.
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
    view = finder.findRequiredView(source, R.id.splash_overlay, "field 'splashOverlay'");
    target.splashOverlay = view;
    view = finder.findRequiredView(source, R.id.floatingRecordButton, "method 'onFABClick'");
    // Kept on the unbinder because the activity has no field for the button, and unbind needs the
    // button to clear its listener.
    unbinder.fabView = view;
    // DebouncingOnClickListener drops clicks that come too close after an accepted one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFABClick(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends TourActivity> implements Unbinder {
    View fabView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call throws, because target is set to null after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.listView = null;
      target.splashOverlay = null;

      fabView.setOnClickListener(null);
    }
  }
}
