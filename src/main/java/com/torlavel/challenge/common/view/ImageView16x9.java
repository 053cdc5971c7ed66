/*
 * An ImageView measured to 16:9 from its width, or from its height when no width is given.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageView16x9 extends ImageView {

    public ImageView16x9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        //we only use the height as reference if no width is available
        if(width==0 && MeasureSpec.getSize(heightMeasureSpec)>0) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = (int)Math.floor(height * (16/9.0));
        } else {
            height = (int)Math.floor(width * (9/16.0));
        }

        // Setting the size directly skips ImageView's own measuring, so the drawable's size plays
        // no part; a height of 720 with no width gives 1280.
        setMeasuredDimension(width, height);
    }
}
