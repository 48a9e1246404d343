// The app's sticky header helper (its own missing code, not a library stand-in): the changes a header
// animator makes to the header's views, applied in proportion to how far the header has collapsed.
package it.valnetia.stikkyheader.core.animator;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AnimatorBuilder {
    private interface Step {
        void apply(float ratio, int headerOffset);
    }

    private final List<Step> steps = new ArrayList<>();

    public static AnimatorBuilder create() {
        return new AnimatorBuilder();
    }

    /** Scales the view, about its top-left corner, towards the size of the given rect. */
    public AnimatorBuilder applyScale(final View view, final Rect size) {
        view.setPivotX(0);
        view.setPivotY(0);
        steps.add(new Step() {
            @Override
            public void apply(float ratio, int headerOffset) {
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    view.setScaleX(1 + ratio * ((float) size.width() / view.getWidth() - 1));
                    view.setScaleY(1 + ratio * ((float) size.height() / view.getHeight() - 1));
                }
            }
        });
        return this;
    }

    /**
     * Moves the view from its laid-out position (in its parent) towards the given position, where
     * y counts from the top of the part of the header still showing.
     */
    public AnimatorBuilder applyTranslation(final View view, final Point position) {
        steps.add(new Step() {
            @Override
            public void apply(float ratio, int headerOffset) {
                view.setTranslationX(ratio * (position.x - view.getLeft()));
                view.setTranslationY(ratio * (position.y - view.getTop()) + headerOffset);
            }
        });
        return this;
    }

    /** Fades the view from its current alpha to the given alpha. */
    public AnimatorBuilder applyFade(final View view, final float alpha) {
        final float startAlpha = view.getAlpha();
        steps.add(new Step() {
            @Override
            public void apply(float ratio, int headerOffset) {
                view.setAlpha(startAlpha + ratio * (alpha - startAlpha));
            }
        });
        return this;
    }

    void animate(float ratio, int headerOffset) {
        for (Step step : steps) {
            step.apply(ratio, headerOffset);
        }
    }
}
