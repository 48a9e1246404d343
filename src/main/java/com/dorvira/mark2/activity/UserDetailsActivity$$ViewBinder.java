/*
 * Wires UserDetailsActivity to its layout through ButterKnife. bind looks up each view by id in
 * the source and casts it into the matching activity field. It also hooks the four tab views to
 * the activity's show methods with debouncing click listeners. It returns an InnerUnbinder that
 * keeps the tab views so their listeners can be detached later. Calling unbind on that object
 * clears every bound field and listener and then drops the target, so a second unbind call throws.
 */
package com.dorvira.mark2.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class UserDetailsActivity$$ViewBinder<T extends UserDetailsActivity>
	implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is created first so each tab view can be recorded on it as soon as its listener
    // is attached.
    UserDetailsActivity$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each lookup is required: findRequiredView fails with the given description when the id is
    // missing from the source, so a layout lacking any of these ids stops the binding.
    view = finder.findRequiredView(source, R.id.contentHolder, "field 'contentHolder'");
    target.contentHolder = finder.castView(view, R.id.contentHolder, "field 'contentHolder'");
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.desc, "field 'mDesc'");
    target.mDesc = finder.castView(view, R.id.desc, "field 'mDesc'");
    view = finder.findRequiredView(source, R.id.location, "field 'mLocation'");
    target.mLocation = finder.castView(view, R.id.location, "field 'mLocation'");
    view = finder.findRequiredView(source, R.id.image, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.image, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
    view = finder.findRequiredView(source, R.id.followers_tab, "field 'followersTab' and method 'showFollowers'");
    target.followersTab = finder.castView(view, R.id.followers_tab, "field 'followersTab'");
    // The raw view is kept on the unbinder because unbind nulls target.followersTab and still
    // needs a reference to detach this listener.
    unbinder.followersTabView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a fast double tap
    // triggers showFollowers once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showFollowers();
      }
    });
    view = finder.findRequiredView(source, R.id.following_tab, "field 'followingTab' and method 'showFollowing'");
    target.followingTab = finder.castView(view, R.id.following_tab, "field 'followingTab'");
    unbinder.followingTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showFollowing();
      }
    });
    view = finder.findRequiredView(source, R.id.recordings_tab, "field 'recordingsTab' and method 'showRecordings'");
    target.recordingsTab = finder.castView(view, R.id.recordings_tab, "field 'recordingsTab'");
    unbinder.recordingsTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showRecordings();
      }
    });
    view = finder.findRequiredView(source, R.id.favourites_tab, "field 'favouritesTab' and method 'showFavourites'");
    target.favouritesTab = finder.castView(view, R.id.favourites_tab, "field 'favouritesTab'");
    unbinder.favouritesTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showFavourites();
      }
    });
    view = finder.findRequiredView(source, R.id.play_count, "field 'playCountText'");
    target.playCountText = finder.castView(view, R.id.play_count, "field 'playCountText'");
    view = finder.findRequiredView(source, R.id.favourite_count, "field 'favCountText'");
    target.favCountText = finder.castView(view, R.id.favourite_count, "field 'favCountText'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target and the four clickable views until unbind; the target field also serves as
   * the bound or unbound flag.
   */
  protected static class InnerUnbinder<T extends UserDetailsActivity> implements Unbinder {
    private T target;

    View followersTabView;

    View followingTabView;

    View recordingsTabView;

    View favouritesTabView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target means unbind already ran, so a repeated call fails here instead of touching
      // a cleared activity.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.contentHolder = null;
      target.mName = null;
      target.mDesc = null;
      target.mLocation = null;
      target.mImageView = null;
      target.listView = null;
      // Listeners are removed from the stored views rather than from the target fields, which are
      // being nulled in the same pass.
      followersTabView.setOnClickListener(null);
      target.followersTab = null;
      followingTabView.setOnClickListener(null);
      target.followingTab = null;
      recordingsTabView.setOnClickListener(null);
      target.recordingsTab = null;
      favouritesTabView.setOnClickListener(null);
      target.favouritesTab = null;
      target.playCountText = null;
      target.favCountText = null;
    }
  }
}
