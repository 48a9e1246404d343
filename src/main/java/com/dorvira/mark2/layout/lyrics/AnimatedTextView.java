package com.dorvira.mark2.layout.lyrics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvira.mark2.R;

/**
 * A layout that holds a textview to be animated with timed handlers
 * Text is set at fixed size and gets faded in, highlighted and faded out
 */
class AnimatedTextView extends RelativeLayout {
    private TextView tv;
    private Handler highlightHandler;
    private Runnable highlightRunnable;
    private Handler fadeOutHandler;
    private Runnable fadeOutRunnable;
    private AnimatedTextViewListener listener;

    /**
     * Creates an animatedTextView
     *
     * @param text     The text to display
     * @param textSize The size of the text (needs to be in DP!)
     */
    public AnimatedTextView(Context context, String text, float textSize) {
        // INVISIBLE rather than GONE keeps this line's space in the column, so the offsets used
        // for scrolling stay fixed before it shows.
        super(context);

        //start off invisible
        setVisibility(INVISIBLE);

        //Setup
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        //Add TextViews as initial config
        tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(textSize);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.WHITE);

        //center and adjust
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(tv);
    }

    /**
     * Fades the view in and inits the highlight and fade out sequences
     *
     * @param fadeInDuration  how long to fade view in
     * @param animationDelay  how long till highlight should begin
     * @param animDuration    how long till start fading out
     * @param fadeOutDuration how long to fade view out
     * @param listener        callback listener
     */
    public void fadeIn(int fadeInDuration, long animationDelay, int animDuration, final int fadeOutDuration, AnimatedTextViewListener listener) {
        //save listener
        this.listener = listener;

        //Fade it in if its time delay is more then specified duration (prevents overlaps)
        if (animationDelay > fadeInDuration) {
            // Alpha resets to 0 only when the fade can finish before the highlight; otherwise the
            // view shows at full alpha. With a 2000 ms fade, a 1500 ms highlight delay
            // skips the fade.
            setAlpha(0.0f);
            animate().alpha(1.0f).setDuration(Math.max(0, fadeInDuration)).start();
        } else {
            animate().cancel();
            setAlpha(1.0f);
        }

        //set visibility to view visible to avoid faded empty view
        setVisibility(View.VISIBLE);

        //set highlight handler
        highlightHandler = new Handler();
        // Handlers bind to the calling thread's looper, so fadeIn must run on a thread that has
        // one, such as the main thread.
        highlightRunnable = new Runnable() {
            @Override
            public void run() {
                // This reads the field, not the parameter, so a reset before this runs drops the
                // callback.
                if (AnimatedTextView.this.listener != null) AnimatedTextView.this.listener.onHighlightStart();
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            }
        };
        highlightHandler.postDelayed(highlightRunnable, animationDelay);

        //set fade out handler
        fadeOutHandler = new Handler();
        fadeOutRunnable = new Runnable() {
            @Override
            public void run() {
                fadeOut(fadeOutDuration);
            }
        };
        // Fade-out starts after the highlight delay plus the line's duration, e.g. 4000 + 2500 =
        // 6500 ms after this call.
        fadeOutHandler.postDelayed(fadeOutRunnable, animationDelay + animDuration);
    }

    /**
     * Will fade view out completely
     *
     * @param fadeOutDuration how long till finished fading out
     */
    protected void fadeOut(int fadeOutDuration) {
        // Only alpha changes here; the view stays VISIBLE and keeps its space.
        animate().alpha(0.0f).setDuration(fadeOutDuration).start();
    }

    /**
     * Will reset the animation by canceling all tasks
     */
    public void reset() {
        //cancel handlers
        if (highlightHandler != null) {
            // Removing callbacks stops pending highlight and fade-out, but alpha and
            // visibility stay as they are.
            highlightHandler.removeCallbacks(highlightRunnable);
            this.highlightHandler = null;
            this.highlightRunnable = null;
        }
        if (fadeOutHandler != null) {
            fadeOutHandler.removeCallbacks(fadeOutRunnable);
            this.fadeOutHandler = null;
            this.fadeOutRunnable = null;
        }

        tv.setTextColor(Color.WHITE);

        //remove listener
        listener = null;
    }

    /**
     * Resets the view and destroys it
     */
    public void destroy() {
        this.reset();
        this.removeAllViews();
    }

    /**
     * Listener for callbacks
     */
    public interface AnimatedTextViewListener {
        /**
         * Fired when highlight should occur
         */
        void onHighlightStart();
    }
}
