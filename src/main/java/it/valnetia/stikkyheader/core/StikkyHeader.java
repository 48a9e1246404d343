// The app's sticky header helper (its own missing code, not a library stand-in): the list starts
// under the header; scrolling it moves the header up until only minHeight of it shows, and drives the
// animator with how far the header has collapsed.
package it.valnetia.stikkyheader.core;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import it.valnetia.stikkyheader.core.animator.HeaderStikkyAnimator;

public class StikkyHeader {
    private final RecyclerView recyclerView;
    private final View header;
    private final int minHeight;
    private final HeaderStikkyAnimator animator;
    private int headerHeight;
    // Sum of the list's vertical scroll since it was last at the top (or since reset()).
    private int scrolled;

    StikkyHeader(RecyclerView recyclerView, View header, int minHeight,
            HeaderStikkyAnimator animator) {
        this.recyclerView = recyclerView;
        this.header = header;
        this.minHeight = minHeight;
        this.animator = animator;
        if (animator != null) {
            animator.setHeader(header);
        }
        recyclerView.setClipToPadding(false);

        // Before its first layout the header is measured here, so the list's padding is right from
        // the start; every later layout of the header updates it.
        if (header.getHeight() > 0) {
            setHeaderHeight(header.getHeight());
        } else {
            int width = recyclerView.getWidth();
            header.measure(width > 0
                    ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            setHeaderHeight(header.getMeasuredHeight());
        }
        header.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (header.getHeight() > 0) {
                            setHeaderHeight(header.getHeight());
                            update();
                        }
                    }
                });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                scrolled = Math.max(0, scrolled + dy);
                update();
            }
        });
    }

    /** Puts the header back fully open, for a list that starts again at its top. */
    public void reset() {
        scrolled = 0;
        header.setTranslationY(0);
        update();
    }

    private void setHeaderHeight(int height) {
        if (height != headerHeight) {
            headerHeight = height;
            recyclerView.setPadding(recyclerView.getPaddingLeft(), height,
                    recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }
    }

    private void update() {
        int maxOffset = Math.max(0, headerHeight - minHeight);
        int offset = Math.min(scrolled, maxOffset);
        header.setTranslationY(-offset);
        // The animator needs the header's children laid out (it reads their positions).
        if (animator != null && header.getHeight() > 0) {
            animator.onHeaderMoved(maxOffset > 0 ? (float) offset / maxOffset : 0f, offset);
        }
    }
}
