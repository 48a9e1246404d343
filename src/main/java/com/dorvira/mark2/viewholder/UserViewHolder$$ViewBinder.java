/*
 * Fills the four public view fields of a UserViewHolder from a view tree and clears them again.
 * bind finds each required view by id in source, casts it to the field's type and assigns it, then
 * returns an unbinder that holds the target. Calling unbind on that unbinder sets the same four
 * fields back to null, and it works once only.
 */
package com.dorvira.mark2.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;
import com.dorvira.mark2.layout.FollowButton;

@SuppressWarnings("ALL")
public class UserViewHolder$$ViewBinder<T extends UserViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string is what Finder reports if the id is missing or the cast fails.
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.user_info, "field 'mInfo'");
    target.mInfo = finder.castView(view, R.id.user_info, "field 'mInfo'");
    view = finder.findRequiredView(source, R.id.image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.follow_button, "field 'mFollowButton'");
    target.mFollowButton = finder.castView(view, R.id.follow_button, "field 'mFollowButton'");
    return unbinder;
  }

  /**
   * A subclass can override this to return an InnerUnbinder subclass whose unbind(T) also clears
   * its own fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends UserViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Because target is nulled after clearing, a second unbind call throws instead of clearing
      // again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mName = null;
      target.mInfo = null;
      target.mImage = null;
      target.mFollowButton = null;
    }
  }
}
