package com.britera.android.utils;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Controller to change the width of a View by percentage
 */

public final class PercentWidthController {
    private View view;
    private int maxWidth;
    /**
     * Writing this field directly does not resize the view; setPercent does.
     */
    public int percent;

    /**
     * Constructor
     * @param view The view to resize.
     * @param maxWidth The maximum width of the view.
     */
    public PercentWidthController(View view, int maxWidth){
        this.view = view;
        this.percent = 0;
        this.maxWidth = maxWidth;
        // Applies 0%, so the view starts with zero width.
        setPercent(0);
    }

    /**
     * Method to set the visibility of the monitored view.
     * @param newVisibility The new visibility mode.
     */
    public final void setVisible(int newVisibility){
        view.setVisibility(newVisibility);
    }

    /**
     * Method to set new width of the monitored view.
     * @param percent The new percentage of the monitored view.
     */
    public final void setPercent(int percent) {
        this.percent = percent;
        // The view's parent must be a RelativeLayout, or this cast throws ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Float math keeps fractions: 25 with maxWidth 800 gives 200, where integer division would
        // give 0 for any percent below 100. Values are not clamped, so 150 gives 1200.
        lp.width = (int)((float) this.percent / 100 * this.maxWidth);
        view.setLayoutParams(lp);
    }
}
