/*
 * Binds a NavigationDrawerActivity's drawer and navigation view fields, and attaches a debounced
 * click listener to the floating record button that calls the activity's onFABClick. The button
 * view is kept on the unbinder, not on the activity, so unbind can detach its listener while
 * nulling the two fields. unbind works only once; a second call throws.
 */
package com.dorvira.mark2.activity;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class NavigationDrawerActivity$$ViewBinder<T extends NavigationDrawerActivity> implements ViewBinder<T> {
    @Override 
    public Unbinder bind(final Finder finder, final T target, Object source) {
        NavigationDrawerActivity$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawer'");
        target.drawer = finder.castView(view, R.id.drawer_layout, "field 'drawer'");
        view = finder.findRequiredView(source, R.id.navigation_view, "field 'navigationView'");
        target.navigationView = finder.castView(view, R.id.navigation_view, "field 'navigationView'");
        // Here the quoted text names the method rather than a field, for the missing-view failure
        // message.
        view = finder.findRequiredView(source, R.id.floatingRecordButton, "method 'onFABClick'");
        unbinder.floatingRecordButtonView = view;
        // ButterKnife's debouncing listener drops rapid repeat clicks, so one burst of taps starts
        // onFABClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onFABClick(view);
            }
        });

        return unbinder;
    }

    protected NavigationDrawerActivity$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
        return new NavigationDrawerActivity$$ViewBinder.InnerUnbinder<T>(target);
    }

    protected static class InnerUnbinder<T extends NavigationDrawerActivity> implements Unbinder {
        private T target;

        /**
         * Held here because the activity has no field for the button; unbind needs it to remove
         * the listener.
         */
        View floatingRecordButtonView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        protected void unbind(T target) {
            target.drawer = null;
            target.navigationView = null;

            // Removes the listener that captured target, so later button clicks no longer reach
            // the cleared activity.
            floatingRecordButtonView.setOnClickListener(null);
        }
    }
}
