package com.dorvira.mark2.util;

import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper to highlight Hashtags and Usernames in text
 */
public class TagHighlighter {

    /**
     * Highlight hashtags and user tags in the given string, and set it on the given {@link TextView}
     */
    public static void highlightTags(TextView v, String text) {
        highlightTags(v, text, new TagListener());
    }

    /**
     * Highlight hashtags and user tags in the given string, and set it on the given {@link TextView}. The given listener will
     * be notified when tags are selected.
     */
    public static void highlightTags(TextView v, String text, TagListener listener) {
        // ClickableSpan clicks reach onClick only with LinkMovementMethod set.
        v.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannable = new SpannableString(text);
        // Both passes mark the same SpannableString. The patterns differ only in the leading sign,
        // so their spans never overlap.
        highlightTags(TagType.HASHTAG, spannable, listener);
        highlightTags(TagType.USER, spannable, listener);
        v.setText(spannable);
        // The space leaves a character outside any span after a tag that ends the text.
        v.append(" ");
    }

    private static void highlightTags(final TagType type, SpannableString text, TagListener listener) {
        // A tag must start the text or follow whitespace, and must end at whitespace or the end of
        // the text, so "#rap," does not match. The lookahead rejects tags that are all digits, or
        // that start or end with an underscore: "#123" and "#rap_" fail, while "#r_b" matches.
        String regexp = type == TagType.USER
                ? "(?:\\s|^)(?:@(?!(?:\\d+|\\w+?_|_\\w+?)(?:\\s|$)))(\\w+)(?=\\s|$)"
                : "(?:\\s|^)(?:#(?!(?:\\d+|\\w+?_|_\\w+?)(?:\\s|$)))(\\w+)(?=\\s|$)";
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            // start(1) - 1 pulls the sign into the span, e.g. "hi #rap" spans 3..7.
            highlightTag(type, text, matcher.start(1) - 1, matcher.end(1), listener);
        }
    }

    private static SpannableString highlightTag(final TagType type, final SpannableString text, final int start, final int end, final TagListener listener) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // start + 1 drops the sign, so the listener gets the bare tag, e.g. "rap".
                listener.onTagSelected(type, text.subSequence(start + 1, end).toString());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
                // The colour is read from the listener on every draw.
                ds.setColor(listener.getTextColour(type));
                ds.setFakeBoldText(true);
            }
        };
        text.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public static enum TagType {
        USER,
        HASHTAG
    }

    /**
     * Use this listener to be notified when hashtags or user tags are selected, and to specify the colour of text for hashtags and user tags
     */
    public static class TagListener {

        /**
         * Override this method to customise what happens when a tag is selected. By default this goes to the tag list
         * if it's a hashtag, and the user details if it's a user.
         */
        public void onTagSelected(TagType type, String tag) {
            if (type == TagType.HASHTAG) {
                MyApplication.showHashtagListActivity(tag);
            } else {
                MyApplication.showUserDetails(tag);
            }
        }

        /**
         * Override to specify the colour of text for hashtags and user tags
         */
        public int getTextColour(TagType type) {
            return ContextCompat.getColor(MyApplication.getContext(), R.color.accent);
        }
    }
}
