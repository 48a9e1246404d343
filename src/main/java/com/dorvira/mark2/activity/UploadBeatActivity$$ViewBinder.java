/*
 * Binds UploadBeatActivity's pager and tab layout. bind finds each required view through the
 * Finder, casts it to the field's type and assigns it. The returned InnerUnbinder later sets both
 * fields back to null. No listeners are attached, so unbinding only clears the fields.
 */
package com.dorvira.mark2.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class UploadBeatActivity$$ViewBinder<T extends UploadBeatActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
    // castView checks that the found view has the field's type and fails with the quoted
    // description if it doesn't.
    target.viewPager = finder.castView(view, R.id.pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.tab_layout, "field 'tabLayout'");
    target.tabLayout = finder.castView(view, R.id.tab_layout, "field 'tabLayout'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends UploadBeatActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Unbinding twice throws, because target is nulled after the first pass.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Protected so a subclass can clear more bindings before the target is dropped.
     */
    protected void unbind(T target) {
      target.viewPager = null;
      target.tabLayout = null;
    }
  }
}
