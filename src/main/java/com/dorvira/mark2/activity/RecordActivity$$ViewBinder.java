/*
 * Connects a RecordActivity to the views of its inflated layout. bind looks up each required view
 * by id, casts it to the field's type and stores it on the activity. It also attaches click
 * listeners that forward to the activity's handler methods. Views that got a listener are kept in
 * an InnerUnbinder, which bind returns. Calling unbind on that object later detaches those
 * listeners and nulls every field bind filled, so the activity no longer holds the views. bind
 * must run after the layout is set, because every lookup is required.
 */
package com.dorvira.mark2.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.dorvira.mark2.R;
import com.dorvira.mark2.layout.ProgressBarView;
import com.dorvira.mark2.layout.RecorderImageButton;

public class RecordActivity$$ViewBinder<T extends RecordActivity> implements ViewBinder<T> {
  /**
   * Each lookup is required, so a layout lacking any of these ids, or holding a view of another
   * type, fails here with a message naming the field.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = (View) finder.findRequiredView(source, R.id.mainContainer, "field 'mainContainer'");
    target.mainContainer = (RelativeLayout) finder.castView(view, R.id.mainContainer, "field 'mainContainer'");
    view = (View) finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBarView) finder.castView(view, R.id.progressBar, "field 'progressBar'");
    // The lyrics and vocals buttons both route to onLyricsPressed, passing the clicked view cast
    // to Button so the handler knows which of the two to toggle.
    view = (View) finder.findRequiredView(source, R.id.lyrics, "field 'lyricsButton' and method 'onLyricsPressed'");
    target.lyricsButton = (Button) finder.castView(view, R.id.lyrics, "field 'lyricsButton'");
    // Kept so unbind can clear this listener through the unbinder, independent of the activity
    // field it nulls.
    unbinder.lyricsView = view;
    // The debouncing listener filters out rapid repeat clicks before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLyricsPressed((Button) finder.castParam(p0, "doClick", 0, "onLyricsPressed", 0));
      }
    });
    view = (View) finder.findRequiredView(source, R.id.vocals, "field 'vocalsButton' and method 'onLyricsPressed'");
    target.vocalsButton = (Button) finder.castView(view, R.id.vocals, "field 'vocalsButton'");
    unbinder.vocalsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLyricsPressed((Button) finder.castParam(p0, "doClick", 0, "onLyricsPressed", 0));
      }
    });
    view = (View) finder.findRequiredView(source, R.id.lyricsHolder, "field 'lyricsHolder'");
    target.lyricsHolder = (ScrollView) finder.castView(view, R.id.lyricsHolder, "field 'lyricsHolder'");
    view = (View) finder.findRequiredView(source, R.id.bottomview, "field 'bottomView'");
    // Bound as a plain View, so no cast is needed.
    target.bottomView = view;
    view = (View) finder.findRequiredView(source, R.id.light_icon, "field 'lightIcon'");
    target.lightIcon = (ImageView) finder.castView(view, R.id.light_icon, "field 'lightIcon'");
    view = (View) finder.findRequiredView(source, R.id.light_value, "field 'lightValue'");
    target.lightValue = (TextView) finder.castView(view, R.id.light_value, "field 'lightValue'");
    view = (View) finder.findRequiredView(source, R.id.button_record, "field 'recordButton' and method 'onRecordPressed'");
    target.recordButton = (ImageView) finder.castView(view, R.id.button_record, "field 'recordButton'");
    unbinder.recordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // Handlers without a parameter are called directly, without casting the clicked view.
        target.onRecordPressed();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.button_stop, "field 'stopButton' and method 'onStopPressed'");
    target.stopButton = (ImageView) finder.castView(view, R.id.button_stop, "field 'stopButton'");
    unbinder.stopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStopPressed();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.button_finish, "field 'nextButton' and method 'onFinishPressed'");
    target.nextButton = (Button) finder.castView(view, R.id.button_finish, "field 'nextButton'");
    unbinder.finishView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFinishPressed();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.progress_text, "field 'progressText'");
    target.progressText = (TextView) finder.castView(view, R.id.progress_text, "field 'progressText'");
    view = (View) finder.findRequiredView(source, R.id.cameraswitch, "field 'cameraSwitch' and method 'onCameraSwitchPressed'");
    target.cameraSwitch = (RecorderImageButton) finder.castView(view, R.id.cameraswitch, "field 'cameraSwitch'");
    unbinder.cameraSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCameraSwitchPressed();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.flashswitch, "field 'flashSwitch' and method 'onFlashPressed'");
    target.flashSwitch = (RecorderImageButton) finder.castView(view, R.id.flashswitch, "field 'flashSwitch'");
    unbinder.flashSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFlashPressed();
      }
    });
    return unbinder;
  }

  /**
   * Subclasses can override this to return their own unbinder, for example one that also clears
   * extra fields in unbind(T).
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and the views carrying click listeners between bind and unbind.
   */
  protected static class InnerUnbinder<T extends RecordActivity> implements Unbinder {
    private T target;

    View lyricsView;

    View vocalsView;

    View recordView;

    View stopView;

    View finishView;

    View cameraSwitchView;

    View flashSwitchView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call fails because the first one nulled target, so bindings are cleared only
      // once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Listeners are removed through the stored views rather than the activity fields, and each
     * field is then set to null, in the same order bind filled them.
     */
    protected void unbind(T target) {
      target.mainContainer = null;
      target.progressBar = null;
      lyricsView.setOnClickListener(null);
      target.lyricsButton = null;
      vocalsView.setOnClickListener(null);
      target.vocalsButton = null;
      target.lyricsHolder = null;
      target.bottomView = null;
      target.lightIcon = null;
      target.lightValue = null;
      recordView.setOnClickListener(null);
      target.recordButton = null;
      stopView.setOnClickListener(null);
      target.stopButton = null;
      finishView.setOnClickListener(null);
      target.nextButton = null;
      target.progressText = null;
      cameraSwitchView.setOnClickListener(null);
      target.cameraSwitch = null;
      flashSwitchView.setOnClickListener(null);
      target.flashSwitch = null;
    }
  }
}
