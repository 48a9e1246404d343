package com.dorvira.mark2.layout.lyrics;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorvira.mark2.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one AnimatedTextView per parsed section in a vertical column inside the given ScrollView,
 * and schedules them against playback time in milliseconds.
 */
public class Lyrics {
    private static final int BOTTOM_OFFSET = 300;
    private static final int FADE_OUT_DURATION = 3000;
    private static int DELAY = 4000;
    private static int FADE_IN_DURATION = 2000;
    /**
     * These read display metrics once on class load, so MyApplication's context must exist before
     * Lyrics is first used.
     */
    private static final float SCREEN_DENSITY_DPI = MyApplication.getContext().getResources().getDisplayMetrics().densityDpi;
    private static final int SCREEN_WIDTH = MyApplication.getContext().getResources().getDisplayMetrics().widthPixels;
    private static final int SCREEN_HEIGHT = MyApplication.getContext().getResources().getDisplayMetrics().heightPixels;
    private static final int TOP_OFFSET = SCREEN_HEIGHT / 3;
    /**
     * Text size is a twelfth of screen width in dp; on a 360 dp wide screen that is 30.
     */
    private static final float TEXT_SIZE = convertPixelsToDp(SCREEN_WIDTH) / 12;
    /**
     * Shared by all instances; the constructor gives it the lines' size and bold face so
     * measureText matches what is shown.
     */
    private static Paint textPaint = new Paint();

    private List<AnimatedTextView> textViewsList = new ArrayList<>();
    private ScrollView container;
    private LinearLayout linearLayout;
    private LyricsAnimator lyricsAnimator;

    /**
     * creates a new Lyrics Object which animates text
     */
    public Lyrics(Context context, String fileName, ScrollView layout) {
        //setup scrollview
        container = layout;
        textPaint.setTextSize(convertDpToPixel(TEXT_SIZE));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        //disable touch
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops the user from scrolling; only smoothScrollTo moves
                // the view.
                return true;
            }
        });

        //parse lyrics xml
        List<LyricsSection> lyricsList = LyricsParser.parse(fileName);

        // parse returns null only for a missing file; then no views or animator exist, and start
        // and pause do nothing.
        if (lyricsList != null) {
            //Create a new Linear layout
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // With a third of the screen as top padding, scrolling to a line's y minus this
            // padding keeps each highlighted line at that height.
            linearLayout.setPadding(0, TOP_OFFSET, 0, BOTTOM_OFFSET);
            container.addView(linearLayout);

            //add all items to screen
            for (int i = 0; i < lyricsList.size(); ++i) {
                final LyricsSection line = lyricsList.get(i);

                //Add TextViews as initial config
                AnimatedTextView tv = new AnimatedTextView(context, line.text, TEXT_SIZE);

                //Add tv
                linearLayout.addView(tv);
                // Index i here must match index i in lyricsList, because the animator pairs them
                // by position.
                textViewsList.add(tv);
            }

            //create the lyrics Animator with the lyrics list
            lyricsAnimator = new LyricsAnimator(lyricsList);
        }
    }

    /**
     * Splits lines longer than SCREEN_WIDTH
     *
     * @param lyricsList lines to split in place
     */
    private static void splitLongLines(List<LyricsSection> lyricsList) {
        // j grows with each insert, so the inserted remainder is checked next and split again if
        // it is still too wide.
        for (int i = 0, j = lyricsList.size(); i < j; ++i) {
            //get string info
            final LyricsSection line = lyricsList.get(i);
            final String originalText = line.text;
            int wrapIndex = findWrapIndex(originalText);

            if (wrapIndex < originalText.length()) {
                String newText = originalText.substring(0, wrapIndex);
                // Duration splits by character share: 20 chars cut at 12 with 5000 ms gives 3000
                // ms here, and the remainder starts 3000 ms later with 2000 ms.
                double textDiff = (double) newText.length() / originalText.length();
                int newDuration = (int) Math.floor(line.duration * textDiff);
                int newTime = line.timestamp + newDuration;

                //Create and add line
                LyricsSection lineToAdd = new LyricsSection(newTime, originalText.substring(wrapIndex));
                lineToAdd.duration = line.duration - newDuration;
                lyricsList.add(i + 1, lineToAdd);

                //Modify current line
                ++j; //inc total lines
                line.duration = newDuration;
                line.text = newText;
            }
        }

    }

    /**
     * Drops trailing words until the measured text fits the screen width, and returns the length
     * that fits.
     */
    private static int findWrapIndex(String string) {
        int stringSize = Math.round(textPaint.measureText(string));

        while (stringSize > SCREEN_WIDTH) {
            string = string.substring(0, string.lastIndexOf(" "));
            stringSize = Math.round(textPaint.measureText(string));
        }

        return string.length();
    }

    /**
     * Converts dp to pixels
     * @param dp DP input
     * @return pixels required
     */
    private static float convertDpToPixel(float dp) {
        // 160 dpi is the dp baseline; at 480 dpi one dp is 3 px.
        return dp * (SCREEN_DENSITY_DPI / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Converts pixels to dp
     * @param px pixels
     * @return dp
     */
    public static float convertPixelsToDp(float px) {
        return px / (SCREEN_DENSITY_DPI / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Starts the Animation
     *
     * @param pos Start time
     */
    public void start(long pos) {
        //Start animation from pos
        if (lyricsAnimator != null) lyricsAnimator.start(pos);
    }

    /**
     * Pauses the animation
     * Note: This stops the animation and clears any remaining tasks to be ran (aka show faded lines)
     */
    public void pause() {
        if (lyricsAnimator != null) lyricsAnimator.reset();
    }

    /**
     * Frees this object from memory
     */
    public void destroy() {
        // The animator goes first, so pending tasks are cancelled before their views are removed.
        if (lyricsAnimator != null) lyricsAnimator.destroy();
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            container.removeView(linearLayout);
        }
        linearLayout = null;
        textViewsList = null;
    }

    private class LyricsAnimator {
        private List<LyricsAnimatorTask> animatorTaskList = new ArrayList<>();
        private List<LyricsSection> lyricsList;

        public LyricsAnimator(List<LyricsSection> lyricsList) {
            this.lyricsList = lyricsList;
        }

        /**
         * Will read lyrics and start the animation from specified start time
         *
         * @param fromTime - Start time
         **/
        public void start(long fromTime) {

            //add all fade in tasks
            for (int i = 0; i < lyricsList.size(); ++i) {
                //get line
                final LyricsSection section = lyricsList.get(i);
                final AnimatedTextView textView = textViewsList.get(i);

                //if section already played through then do not animate
                if (section.timestamp < fromTime) {
                    textView.fadeOut(FADE_OUT_DURATION); //do not animate
                } else {
                    //calculate timings of animation
                    final long delay = Math.max(0, (section.timestamp - fromTime) - DELAY); //animate at proper time
                    final long animDelay = (section.timestamp - fromTime) - delay; //read as animation delay to delay is subtracted from timestamp

                    //create the animation tasks
                    animatorTaskList.add(new LyricsAnimatorTask(delay, new Runnable() {
                        @Override
                        public void run() {
                            //Fade in text view with delay to match proper time
                            textView.fadeIn(FADE_IN_DURATION, animDelay, section.duration, FADE_OUT_DURATION, new AnimatedTextView.AnimatedTextViewListener() {
                                @Override
                                public void onHighlightStart() {
                                    //scroll to current position at new highlight
                                    container.smoothScrollTo(0, (int) textView.getY() - linearLayout.getPaddingTop());
                                }
                            });
                        }
                    }));
                }
            }
        }

        /**
         * Stops animation and removes any pending tasks
         */
        public void reset() {
            //cancel currently running fade out tasks
            if (animatorTaskList != null) {
                for (LyricsAnimatorTask animatorTask : animatorTaskList) {
                    animatorTask.destroy();
                }
            }

            //reset visible fade out animations
            if (textViewsList != null) {
                for (AnimatedTextView animatedTextView : textViewsList) {
                    animatedTextView.reset();
                }
            }

            //reinit task list
            animatorTaskList = new ArrayList<>();
        }

        /**
         * Frees lyrics animator from memory
         */
        public void destroy() {
            if (animatorTaskList != null) {
                for (LyricsAnimatorTask animatorTask : animatorTaskList) {
                    animatorTask.destroy();
                }
            }

            if (textViewsList != null) {
                for (AnimatedTextView animatedTextView : textViewsList) {
                    animatedTextView.destroy();
                }
            }

            animatorTaskList = null;
            lyricsList = null;
            textViewsList = null;
        }

        private class LyricsAnimatorTask {
            private Handler handler = new Handler();
            private Runnable runnable;

            public LyricsAnimatorTask(long delay, Runnable runnable) {
                this.runnable = runnable;
                handler.postDelayed(this.runnable, delay);
            }

            /**
             * Kills the task
             */
            public void destroy() {
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }
        }
    }
}
