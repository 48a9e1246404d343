/*
 * Binds the container and webview views of SoundCloudConnectActivity into its containerView and
 * webView fields and returns an Unbinder that clears them. bind looks up each required view by id,
 * casts it to the field's type and assigns it, while createUnbinder supplies the unbinder. unbind
 * nulls both fields once.
 */
package com.dorvira.mark2.activity;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;

public class SoundCloudConnectActivity$$ViewBinder<T extends SoundCloudConnectActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;

    view = finder.findRequiredView(source, R.id.container, "field 'containerView'");
    target.containerView = (ViewGroup) finder.castView(view, R.id.container, "field 'containerView'");

    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = (WebView) finder.castView(view, R.id.webview, "field 'webView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SoundCloudConnectActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is dropped after the first unbind, so a second call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.containerView = null;
      target.webView = null;
    }
  }
}
