// The app's sticky header helper (its own missing code, not a library stand-in): builds a StikkyHeader
// that keeps a header above a RecyclerView and collapses it as the list scrolls.
package it.valnetia.stikkyheader.core;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import it.valnetia.stikkyheader.core.animator.HeaderStikkyAnimator;

public class StikkyHeaderBuilder {
    private final RecyclerView recyclerView;
    private View header;
    private int minHeight;
    private HeaderStikkyAnimator animator;

    private StikkyHeaderBuilder(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static StikkyHeaderBuilder stickTo(RecyclerView recyclerView) {
        return new StikkyHeaderBuilder(recyclerView);
    }

    /** The header is the view with headerId inside container. */
    public StikkyHeaderBuilder setHeader(int headerId, ViewGroup container) {
        header = container.findViewById(headerId);
        if (header == null) {
            throw new IllegalArgumentException("No header view with that id in the container");
        }
        return this;
    }

    /** The height (a dimension resource) that the header collapses to. */
    public StikkyHeaderBuilder minHeightHeaderDim(int dimenRes) {
        minHeight = recyclerView.getResources().getDimensionPixelSize(dimenRes);
        return this;
    }

    public StikkyHeaderBuilder animator(HeaderStikkyAnimator animator) {
        this.animator = animator;
        return this;
    }

    public StikkyHeader build() {
        if (header == null) {
            throw new IllegalStateException("setHeader must be called before build");
        }
        return new StikkyHeader(recyclerView, header, minHeight, animator);
    }
}
