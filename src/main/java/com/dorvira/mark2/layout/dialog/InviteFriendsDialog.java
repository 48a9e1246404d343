/*
 * Invite dialog that fills the shared layout with the app name and offers an invite button and a
 * later button. Tapping invite opens the system share chooser with a subject and a text holding
 * the app link, and the dialog stays open behind it.
 */
package com.dorvira.mark2.layout.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.R;

/**
 * アプリ招待ダイアログ
 * <p>
 * 共有画面を開いて招待します。
 * </p>
 * 
 */
public class InviteFriendsDialog extends DialogBase {
  
  public InviteFriendsDialog(Activity context) {
    super(context,
          context.getString(R.string.invite_friends_title),
          String.format(context.getString(R.string.invite_friends_text), DorviRaEngine.engine().appName()),
          false);
    mBuilder
      // 招待するボタン
      .setPositiveButton(R.string.invite_friends_button, new DialogInterface.OnClickListener() {
        // The empty listener only registers the positive button; its real click handling is
        // attached in show.
        public void onClick(DialogInterface dialog, int which) {}
      })
      // あとで
      .setNeutralButton(R.string.maybe_later, null);
  }
  
  @Override
  public void show() {
    super.show();
    final String appName = DorviRaEngine.engine().appName();
    // AlertDialog creates its buttons only when shown, so this lookup must follow super.show();
    // replacing the button's click listener also skips the dialog's automatic dismiss.
    Button inviteButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    inviteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(
            Intent.EXTRA_SUBJECT, 
            String.format(v.getContext().getString(R.string.share_app_subject), appName));
        shareIntent.putExtra(
            Intent.EXTRA_TEXT, 
            v.getContext().getString(R.string.share_app_text, v.getContext().getString(R.string.app_url)));
        v.getContext().startActivity(Intent.createChooser(shareIntent, String.format(v.getContext().getString(R.string.share_app_title), appName)));
      }
    });
  }
}
