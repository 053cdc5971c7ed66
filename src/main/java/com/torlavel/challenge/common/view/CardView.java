/*
 * A Gallery with static child transformations turned on and fading edges turned off. Left and
 * right keys step one item at a time, and flings run at a fixed horizontal speed.
 * transformImageBitmap turns a child about the Y axis through one shared Camera. It scales the
 * angle so that the largest magnitude seen first maps to mMaxRotationAngle, and it records the
 * centre, left and right children it meets. getChildStaticTransformation defers to Gallery.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class CardView extends Gallery {

    private Camera mCamera = new Camera();
    /* If you would like to change the default image rotation angle(don't need to set over 180 angle)/
     * Please change this constant value, that's all.
     */
    private int mMaxRotationAngle = 6;
    private int mCoveflowCenter;
    /**
     * Static, so the degrees per unit are worked out once for all instances, from the first
     * non-zero angle passed to transformImageBitmap.
     */
    private static boolean isRun = true;
    private static int totaldistance;
    /**
     * Degrees of Y rotation per unit of the rotationAngle argument, shared by all instances.
     */
    private static float degreeperOneDistance;
    private View currentView;
    private View leftSideView;
    private View rightSideView;

    public CardView(Context context) {
        super(context);
        this.setStaticTransformationsEnabled(true);
        this.setHorizontalFadingEdgeEnabled(false);
    }

    public CardView(Context context,AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
        this.setHorizontalFadingEdgeEnabled(false);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
        this.setHorizontalFadingEdgeEnabled(false);
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Every fling hands Gallery the constant 10 as horizontal velocity in place of the swipe's
        // own speed and direction.
        return super.onFling(e1, e2, 10, velocityY);
    }

    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        // True when the second event lies to the right of the first.
        return e2.getX() > e1.getX();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        return super.getChildStaticTransformation(child,t);
    }


    /**
     * transformImageBitmap is the view rotation function.
     *
     * @param child   view to transform
     * @param t       transformation view
     * @param rotationAngle    image rotation angle
     */
    private void transformImageBitmap(View child, Transformation t, int rotationAngle) {

        if(isRun && rotationAngle!=0){
            int distanceFromunit = (rotationAngle < 0)?-rotationAngle:rotationAngle;
            // Example: a first angle of -3 gives 6 / 3 = 2 degrees per unit, so later angles of 3
            // and -3 rotate by 6 and -6.
            degreeperOneDistance = (float)mMaxRotationAngle/distanceFromunit;
            isRun = false;
        }

        // One Camera serves every child, so save and restore keep one child's rotation from adding
        // to the next one's.
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();

        if(rotationAngle<0){
            float perdegree = degreeperOneDistance*rotationAngle ;
            mCamera.rotateY(perdegree);
            // Negative angles rotate negatively and move the child along Z by four times that
            // rotation; reaching exactly minus the maximum marks the child as the right side view.
            mCamera.translate(0, (float)rotationAngle*0.01f, (perdegree)*4);

            if(perdegree == -mMaxRotationAngle){
                this.rightSideView=child;
            }
        } else if(rotationAngle!=0){
            float perdegree = degreeperOneDistance*rotationAngle ;
            float negativeRotationAngle = -rotationAngle;

            float negativeperdegree = degreeperOneDistance*negativeRotationAngle;

            mCamera.rotateY(perdegree);
            // Positive angles rotate positively but translate by the negated amounts; reaching
            // exactly the maximum marks the child as the left side view.
            mCamera.translate(0, (float)negativeRotationAngle*0.01f, (negativeperdegree)*4);
            if(perdegree == (mMaxRotationAngle) ){
                this.leftSideView=child;
            }
        } else{
            // An angle of zero applies no camera change and marks the child as the current view.
            this.currentView=child;
        }
        mCamera.getMatrix(imageMatrix);

        mCamera.restore();
    }

    private int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }


    /**
     * Get the Coverflow(Gallery view) center
     * 
     * @return center position of Gallery view.
     */
    int getCenterOfCoverflow() {
        // Horizontal centre of the content area: width 400 with padding 20 left and 40 right gives
        // 340 / 2 + 20 = 190.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // At the first item the left key is left unhandled, so it can pass on to other
                // handlers; at the last item the right key is still consumed.
                if (this.getSelectedItemPosition() == 0) {
                    return false;
                }
                this.setSelection(this.getSelectedItemPosition() - 1, true);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Assumes an adapter is set.
                if (this.getSelectedItemPosition() == this.getAdapter().getCount() - 1) {
                    return true;//如果向右到了头，则直接返回
                }
                this.setSelection(this.getSelectedItemPosition() + 1, true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
