/*
 * Fills its bounds with the vertical challenge gradient, in the shape of a rectangle with a
 * V-shaped notch cut into its left edge; the notch reaches a quarter of the height inward at
 * mid-height. init builds the gradient, and onSizeChanged rebuilds it so it spans the laid-out
 * height. The view draws on a hardware layer.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.torlavel.challenge.R;

public class FemaleArrowView extends View {

    Path mPath;
    Paint mPaint;
    LinearGradient mChallengeGradient;

    public FemaleArrowView(Context context) {
        super(context);
        init();
    }

    public FemaleArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        mPath = new Path();
        mPaint = new Paint();
        int cColorA = getResources().getColor(R.color.progress_challenge_start);
        int cColorB = getResources().getColor(R.color.progress_challenge_end);
        // Before layout getHeight is 0, so this gradient has no height until onSizeChanged
        // replaces it.
        mChallengeGradient = new LinearGradient(0, 0, 0, getHeight(), cColorA, cColorB, Shader.TileMode.CLAMP);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mChallengeGradient);
        mPaint.setAntiAlias(true);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int cColorA = getResources().getColor(R.color.progress_challenge_start);
        int cColorB = getResources().getColor(R.color.progress_challenge_end);
        mChallengeGradient = new LinearGradient(0, 0, 0, h, cColorA, cColorB, Shader.TileMode.CLAMP);
        mPaint.setShader(mChallengeGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.lineTo(getWidth(), 0);
        mPath.lineTo(getWidth(), getHeight());
        mPath.lineTo(0, getHeight());
        // After the bottom-left corner the path goes in to the notch tip, and close returns to the
        // top-left; for a height of 40 the tip is at 10,20.
        mPath.lineTo(getArrowHeight(), getHeight() / 2);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

    public float getArrowHeight() {
        // Integer division happens before the float conversion: a height of 42 gives 10.
        return this.getHeight() / 4;
    }

}
