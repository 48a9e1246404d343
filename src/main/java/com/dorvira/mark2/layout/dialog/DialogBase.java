/*
 * Shared base for the app's dialogs: the constructor inflates a layout with title, message and an
 * optional close button into an AlertDialog builder, subclasses or callers add buttons through the
 * chained setters, and show builds and opens the dialog. The dialog field stays null until show
 * runs, so anything that needs the live dialog or its buttons must come after show.
 */
package com.dorvira.mark2.layout.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvira.mark2.R;

/**
 * ダイアログのベース
 * 
 */
public class DialogBase {
  
  protected AlertDialog.Builder mBuilder;
  
  protected AlertDialog dialog;
  
  public DialogBase(Activity context,
                String titleText,
                String message,
                boolean showCloseButton) {
    
    mBuilder = new AlertDialog.Builder(context);
    // ダイアログレイアウトを描画
    LayoutInflater layoutInflater = context.getLayoutInflater();
    // No parent is passed since the builder's dialog becomes the view's container.
    View view = layoutInflater.inflate(R.layout.dialog, null);
    // 文章を入れる
    ((TextView) view.findViewById(R.id.title_text)).setText(titleText);
    ((TextView) view.findViewById(R.id.text)).setText(message);
    mBuilder.setView(view);
    // 閉じるボタン
    View closeButton = view.findViewById(R.id.close_button);
    if (showCloseButton) {
      closeButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          dismiss();
        }
      });
    } else {
      // 閉じるボタンを非表示
      closeButton.setVisibility(View.GONE);
    }
  }
  
  private void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
  
  /**
   * ダイアログを作成・開きます。
   */
  public void show() {
    if (mBuilder != null) {
      // Each call creates a new dialog from the builder, so buttons set after a show appear only
      // on later shows.
      dialog = mBuilder.create();
      dialog.show();
    }
  }
  
  public DialogBase setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
    mBuilder.setPositiveButton(textId, listener);
    return this;
  }
  
  public DialogBase setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
    mBuilder.setNeutralButton(textId, listener);
    return this;
  }
  
  public DialogBase setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
    mBuilder.setNegativeButton(textId, listener);
    return this;
  }
}
