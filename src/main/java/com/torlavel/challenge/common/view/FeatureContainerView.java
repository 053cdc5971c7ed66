/*
 * Sizes itself from the width it is given. On layouts flagged as at least 600dp wide, the height
 * is the width times the landscape ratio, held at or above mMinHeight. Otherwise the height is the
 * width times 0.5625. Both sizes are passed on as exact specs, so children measure inside that
 * box.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torlavel.challenge.R;

public class FeatureContainerView extends FrameLayout {
    private final float LAND_ASPECT_RATIO = 0.36507936507936506f;
    private final float PORT_ASPECT_RATIO = 0.5625f;
    private int mMinHeight;

    public FeatureContainerView(Context context) {
        super(context);
    }

    public FeatureContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeatureContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;

        // if the available width is at least 600dp then use the ratio for tablets.
        if (getResources().getBoolean(R.bool.width_larger_than_600)) {
            // calculate the height based on the ratio, but prevent going too small.
            int h = (int)Math.floor(width * LAND_ASPECT_RATIO);
            height = h < mMinHeight ? mMinHeight : h;
        } else {
            height = (int)Math.floor(width * PORT_ASPECT_RATIO);
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
