/*
 * An ImageView measured to a fixed wide aspect from its width, or from its height when the width
 * is 0.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewFilterButton extends ImageView {

    public ImageViewFilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        //we only use the height as reference if no width is available
        if(width==0 && MeasureSpec.getSize(heightMeasureSpec)>0) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = (int)Math.floor(height * 4.3875);
        } else {
            // Example: a width of 1000 gives 227, and a height of 100 with no width gives
            // floor(438.75) = 438; the size is set directly, ignoring the drawable.
            height = (int)Math.floor(width * 0.22792022792022792);
        }

        setMeasuredDimension(width, height);
    }
}
