/*
 * Sign-in prompt with a caller-supplied message, no close button, a sign-in button that asks the
 * application to show the signup dialog, and a not-now button that only closes it.
 */
package com.dorvira.mark2.layout.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;

/**
 * サインイン案内ダイアログ
 * 
 *
 */
public class LoginDialog extends DialogBase {
  
  public LoginDialog(Activity context, String text) {
    super(context, context.getString(R.string.please_sign_in), text, false);
    mBuilder
      // サインインボタン
      .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // サインイン画面を開く
          MyApplication.showSignupDialog(null);
        }
      })
      // あとで
      .setNeutralButton(R.string.not_now, null);
  }
}
