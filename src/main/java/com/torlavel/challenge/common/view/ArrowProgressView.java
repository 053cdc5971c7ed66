/*
 * Draws a horizontal progress bar as a rectangle from the left edge to the width times the
 * progress fraction, painted with a vertical gradient. setProgress stores the fraction and redraws
 * only a strip around the leading edge. setChallengeMode swaps between two gradients.
 * onSizeChanged rebuilds both gradients for the new height and keeps the one that matches the
 * current mode.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.torlavel.challenge.R;

public class ArrowProgressView extends View {

    Path mPath;
    /**
     * Fraction of the width that is drawn: 0.5 covers the left half.
     */
    float mProgress = 0;
    Paint mPaint;
    LinearGradient mDefaultGradient, mChallengeGradient;
    /**
     * Reused for every partial invalidate, so setProgress allocates nothing per call.
     */
    Rect dirtyRect = new Rect();
    private boolean mChallengeMode;

    public ArrowProgressView(Context context) {
        super(context);
        init();
    }

    public ArrowProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        mPath = new Path();
        mPaint = new Paint();
        int colorA = getResources().getColor(R.color.progress_default_start);
        int colorB = getResources().getColor(R.color.progress_default_end);
        int cColorA = getResources().getColor(R.color.progress_challenge_start);
        int cColorB = getResources().getColor(R.color.progress_challenge_end);
        // Both gradients run from y 0 to the height the view reports when init runs. They are
        // rebuilt in onSizeChanged once the laid out height is known, and swapped by setChallengeMode.
        mDefaultGradient = new LinearGradient(0, 0, 0, getHeight(), colorA, colorB, Shader.TileMode.CLAMP);
        mChallengeGradient = new LinearGradient(0, 0, 0, getHeight(), cColorA, cColorB, Shader.TileMode.CLAMP);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);
        mPaint.setShader(mDefaultGradient);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDefaultGradient = new LinearGradient(0, 0, 0, h, getResources().getColor(R.color.progress_default_start),
                getResources().getColor(R.color.progress_default_end), Shader.TileMode.CLAMP);
        mChallengeGradient = new LinearGradient(0, 0, 0, h, getResources().getColor(R.color.progress_challenge_start),
                getResources().getColor(R.color.progress_challenge_end), Shader.TileMode.CLAMP);
        // A resize replaces both gradient objects, so the active shader is chosen again to match
        // challenge mode.
        mPaint.setShader(mChallengeMode ? mChallengeGradient : mDefaultGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPath.reset();
        mPath.moveTo(0, 0);
        // The shape's right edge sits at width times progress; a width of 400 and progress 0.25
        // put it at x 100.
        mPath.lineTo(getWidth() * getProgress(), 0);
        mPath.lineTo(getWidth() * getProgress(), getHeight());
        mPath.lineTo(0, getHeight());
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

    public float getArrowHeight() {
        // Integer division happens before the float conversion, so a height of 42 gives 10, not
        // 10.5.
        return this.getHeight() / 4;
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float value) {
        this.mProgress = value;

        //We increase area touched so the anti aliasing effects don't appear until the whole area is in the clip
        float bufferPadding = 10;

        // A positive value switches to fill and limits the redraw to the strip below; zero or less
        // uses the stroke style and invalidates the whole view.
        if (mProgress > 0) {
            mPaint.setStyle(Paint.Style.FILL);

            //Only redraw where there is a change
            dirtyRect.bottom = getHeight();
            dirtyRect.top = 0;
            // Example: width 400, height 40 and progress 0.5 give an arrow height of 10, so the
            // strip runs from x 180 to 210 over the full height.
            dirtyRect.left = (int) (getWidth() * mProgress - (getArrowHeight() + bufferPadding));
            dirtyRect.right = (int) (getWidth() * mProgress + bufferPadding);

            invalidate(dirtyRect);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
            invalidate();
        }
    }

    public void setChallengeMode(boolean challengeMode) {
        this.mChallengeMode = challengeMode;
        if(mChallengeMode) {
            mPaint.setShader(mChallengeGradient);
        } else {
            mPaint.setShader(mDefaultGradient);
        }
        invalidate();
    }

    public boolean getChallengeMode() {
        return mChallengeMode;
    }
}
