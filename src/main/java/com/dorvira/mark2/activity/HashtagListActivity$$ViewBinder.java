/*
 * Binds a HashtagListActivity's list and swipe-refresh views through ButterKnife's Finder and
 * returns an unbinder that later nulls those same two fields. bind must run before the activity
 * touches either field, and the unbinder's unbind works only once.
 */
package com.dorvira.mark2.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class HashtagListActivity$$ViewBinder<T extends HashtagListActivity> implements ViewBinder<T> {
    @Override 
    public Unbinder bind(final Finder finder, final T target, Object source) {
        HashtagListActivity$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // findRequiredView fails when no view with this id exists in source; the quoted text names
        // the field in that failure message.
        view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
        target.listView = finder.castView(view, R.id.listView, "field 'listView'");
        view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'refreshLayout'");
        target.refreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'refreshLayout'");

        return unbinder;
    }

    /**
     * A separate factory lets a subclass binder return an InnerUnbinder subtype that clears more
     * fields.
     */
    protected HashtagListActivity$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
        return new HashtagListActivity$$ViewBinder.InnerUnbinder<T>(target);
    }

    protected static class InnerUnbinder<T extends HashtagListActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // target is nulled after the first unbind, so this guard makes a second call fail at
            // once instead of clearing again.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        protected void unbind(T target) {
            target.listView = null;
            target.refreshLayout = null;
        }
    }
}
