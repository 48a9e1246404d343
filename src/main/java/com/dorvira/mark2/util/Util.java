/*
 * Gathers stateless helpers for unit conversion, snackbars, event posting, input validation,
 * null-like strings and fade animations. Several methods rely on MyApplication's current activity
 * to reach the UI thread. The conversions use the system display metrics rather than any
 * particular context.
 */
package com.dorvira.mark2.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.Events;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;

public class Util {

    /**
     * Example: at density 2.0, 16 dp becomes 32 px. Fractional results are truncated toward zero.
     */
    public static int dpToPx(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                Resources.getSystem().getDisplayMetrics());
    }

    public static float pxToDp(float px) {
        // The result is truncated to a whole number before being returned as a float. For example,
        // 45 px at density 2.0 gives 22.0, not 22.5.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showInfo(final String text) {
        MyApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The coordinator layout is preferred when one is available. Otherwise the
                // snackbar falls back to the activity's content view.
                View v = MyApplication.getCoordinatorLayout();
                if (v == null) {
                    v = MyApplication.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                }

                Snackbar snackbar = Snackbar.make(v, text, Snackbar.LENGTH_LONG);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.textColorPrimary));
                snackbar.show();
            }
        });
    }

    public static int randomInt(int max) {
        // Returns a value from 0 to max - 1 when max is positive, and 0 when max is 0.
        return (int) (Math.random() * max);
    }

    public static void postEvent(final Events.Event event) {
        // Posting on the UI thread means subscribers always receive events there, whichever thread
        // called this method.
        MyApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DorviRaEngine.engine().eventBus().post(event);
            }
        });
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidUsername(String username) {
        return username != null && username.length()>=2;
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length()>=5;
    }

    public static boolean isNull(String s) {
        // A value from a server or a toString that is the text "null" in any letter case counts as
        // null, just like an empty string.
        return s == null || s.toLowerCase().equals("null") || s.toLowerCase().equals("");
    }

    public static void fadeOut(final View view) {
        // The view becomes GONE only after the 200 ms fade ends, so it still takes up layout space
        // while fading.
        view.animate().setDuration(200).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void fadeIn(final View view) {
        view.setVisibility(View.VISIBLE);
        // The listener is cleared first. Otherwise a listener left by fadeOut would stay on the
        // animator and set the view to GONE when this fade-in ends.
        view.animate().setListener(null).setDuration(200).alpha(1);
    }

}
