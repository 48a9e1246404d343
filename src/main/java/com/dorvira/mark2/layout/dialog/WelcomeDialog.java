/*
 * Welcome dialog using the shared layout with its close button shown and no buttons of its own.
 */
package com.dorvira.mark2.layout.dialog;

import android.app.Activity;

import com.dorvira.mark2.R;

/**
 * ウェルカムダイアログ
 * 
 *
 */
public class WelcomeDialog extends DialogBase {
  
  public WelcomeDialog(Activity context) {
    super(context,
            context.getString(R.string.welcome_title),
            context.getString(R.string.welcome_text),
            true);
  }
}
