/*
 * Looks up the dialog's track list and empty-state text in the given view, casts them and stores
 * them on the fragment. It returns an unbinder that later nulls those two fields. If a required
 * view is missing or has the wrong type, the finder's lookup or cast reports it by field name.
 */
package com.dorvira.mark2.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class UploadFromSoundCloudDialogFragment$$ViewBinder<T extends UploadFromSoundCloudDialogFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = (View) finder.findRequiredView(source, R.id.list, "field 'trackList'");
    target.trackList = (RecyclerView) finder.castView(view, R.id.list, "field 'trackList'");
    view = (View) finder.findRequiredView(source, R.id.no_beats_text, "field 'noBeatsText'");
    target.noBeatsText = (TextView) finder.castView(view, R.id.no_beats_text, "field 'noBeatsText'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends UploadFromSoundCloudDialogFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Unbinding may happen only once: the target reference is cleared afterwards, so a second
      // call throws instead of touching the fragment again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.trackList = null;
      target.noBeatsText = null;
    }
  }
}
