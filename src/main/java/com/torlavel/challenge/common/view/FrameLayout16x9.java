/*
 * Forces a 16:9 box on itself and its children, taken from whichever dimension is available.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayout16x9 extends FrameLayout {

    public FrameLayout16x9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        //we only use the height as reference if no width is available
        if (width == 0 && MeasureSpec.getSize(heightMeasureSpec) > 0) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = (int) Math.floor(height * 1.777);
        } else {
            // Example: a width of 1280 gives 720; with width 0 and height 720 the width becomes
            // floor(1279.44) = 1279, because 1.777 is used rather than 16/9.
            height = (int) Math.floor(width * (9 / 16.0));
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
