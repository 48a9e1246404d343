/*
 * Shows a styled tooltip that points at a view by first adding a full-size tooltip overlay layout
 * to the given root. Each call adds a new overlay to root. The returned view is what removeTooltip
 * takes later, and a null value is ignored there.
 */
package com.dorvira.mark2.util;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public class TooltipManager {

    public static ToolTipView showToolTip(ViewGroup root, View target, String text) {
        ToolTipRelativeLayout tooltipLayout = new ToolTipRelativeLayout(root.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The overlay must be attached and fill the root before showToolTipForView can position
        // the tooltip relative to the target.
        root.addView(tooltipLayout, params);
        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(Color.WHITE)
                .withTextColor(Color.DKGRAY)
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        return tooltipLayout.showToolTipForView(toolTip, target);
    }

    public static void removeTooltip(ToolTipView tooltipView) {
        if (tooltipView != null) {
            tooltipView.remove();
        }
    }

}
