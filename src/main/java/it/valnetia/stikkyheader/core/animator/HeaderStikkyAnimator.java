// The app's sticky header helper (its own missing code, not a library stand-in): base of the app's
// header animators; subclasses describe the collapsed header in getAnimatorBuilder().
package it.valnetia.stikkyheader.core.animator;

import android.view.View;

public abstract class HeaderStikkyAnimator {
    private View header;
    private AnimatorBuilder animatorBuilder;

    public HeaderStikkyAnimator() {
    }

    public View getHeader() {
        return header;
    }

    /** Called once the header is laid out, so the header's views have their positions. */
    public abstract AnimatorBuilder getAnimatorBuilder();

    /** Used by StikkyHeader when it is built. */
    public void setHeader(View header) {
        this.header = header;
        animatorBuilder = null;
    }

    /**
     * Used by StikkyHeader: ratio is how far the header has collapsed (0 open, 1 at its minimum
     * height); headerOffset is how many pixels it has moved up.
     */
    public void onHeaderMoved(float ratio, int headerOffset) {
        if (animatorBuilder == null) {
            animatorBuilder = getAnimatorBuilder();
        }
        if (animatorBuilder != null) {
            animatorBuilder.animate(ratio, headerOffset);
        }
    }
}
