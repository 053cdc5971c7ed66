/*
 * Draws a countdown dial: a white disc with a pie wedge that starts at the top and sweeps
 * clockwise by mRotate degrees, filled through a single-colour SweepGradient. Call setMaxTime
 * before setElapsedTime. setElapsedTime sets the wedge to 360 times elapsed over maximum, and once
 * 10000 or less remains it turns on animation in orange. While animating, onDraw invalidates
 * itself, so the view redraws each frame. onSizeChanged sets the centre, radius, bounds and paints
 * for the new size.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.torlavel.challenge.R;

public class ChallengeSweep extends View {

    Context mContext;
    private float x, y, mRotate;
    private int radius;
    private int PADDING = 5;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mOrangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader mShader;
    /* 矩阵 */
    private Matrix mMatrix = new Matrix();
    private int colour = 0xFFFFFFFF;
    boolean animate = false;
    float maxTime = 0;
    float elapsedTime = 0;
    private TextPaint textPaint;
    RectF rect;
    Path path;

    public ChallengeSweep(Context context) {
        super(context);
        mContext = context;
        this.initSweep(context);
    }

    public ChallengeSweep(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.initSweep(context);
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.Sweep);
        // These attribute values hold only until the first onSizeChanged, which replaces them with
        // the view's centre.
        this.x = t.getDimensionPixelOffset(1, 0);
        this.y = t.getDimensionPixelOffset(0, 0);
        t.recycle();
    }

    // 初始化设置
    private final void initSweep(Context context) {
        setFocusable(false);
        setFocusableInTouchMode(false);
        // With no padding, the radius is half the width.
        PADDING = 0;
        rect = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.x = w / 2;
        this.y = h / 2;
        // Example: 200 wide and 300 high give a centre of 100,150, a radius of 100 and a bounding
        // square from 0,50 to 200,250; the radius follows the width alone.
        this.radius = ((int) this.x) - PADDING;

        rect.set(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius);

        // Both stops share one colour, so the wedge is a flat fill; setAnimated rebuilds this
        // shader when the colour changes.
        mShader = new SweepGradient(this.x, this.y, new int[]{colour, colour}, null);
        mPaint.setShader(mShader);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);

        mWhitePaint.setColor(0xFFFFFFFF);
        mWhitePaint.setDither(true);
        mWhitePaint.setAntiAlias(true);

        mOrangePaint.setColor(getResources().getColor(R.color.orange_color));
        mOrangePaint.setDither(true);
        mOrangePaint.setAntiAlias(true);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(30);
        textPaint.setAlpha(150);

        path = new Path();
        path.addCircle(this.x, this.y, this.radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = mPaint;
        canvas.drawColor(0X00000000);
        mMatrix.setRotate(mRotate, x, y);
        mShader.setLocalMatrix(mMatrix); //将矩阵应用到经变新图中

        // Angles of 360 or more wrap to 0 before the arc below is drawn, so the wedge empties.
        if (mRotate >= 360) {
            mRotate = 0;
        }

        if (animate) {
            // Requesting another draw from inside onDraw keeps the view redrawing as long as
            // animate is true.
            this.invalidate();
        }
        canvas.drawCircle(this.x, this.y, this.radius, mWhitePaint);
        // Starting at -90 puts the wedge's first edge at the top, and passing true for useCenter
        // joins the arc to the centre, giving a pie slice.
        canvas.drawArc(rect, -90, mRotate, true, paint);
    }

    public void setAnimated(boolean animated) {
        animate = animated;

        if (animate) {
            colour = mContext.getResources().getColor(R.color.blue_color);
            // Blue is chosen first and replaced by orange when 10000 or less of maxTime remains.
            if (maxTime - elapsedTime <= 10000) {
                colour = getResources().getColor(R.color.orange_color);
                mPaint.setColor(colour);
            }
        } else {
            colour = 0xFFFFFFFF;
        }

        // The paint's shader, not its colour, fills the wedge, so a new colour takes effect only
        // through this rebuilt shader.
        mShader = new SweepGradient(this.x, this.y, new int[]{colour, colour}, null);
        mPaint.setShader(mShader);

        invalidate();
    }

    public boolean isAnimating() {
        return animate;
    }

    public float getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(float max) {
        maxTime = max;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(float time) {
        this.elapsedTime = time;
        // Example: maxTime 60000 and time 15000 give 90 degrees; time 52000 leaves 8000, which
        // turns animation on.
        mRotate = 360 * (time / maxTime);

        if (maxTime - time <= 10000) {
            setAnimated(true);
        }
    }

    public void setElapsedPercent(float percent) {
        // Takes a fraction, so 0.25 gives 90 degrees; it does not invalidate, so the change shows
        // at the next draw.
        mRotate = 360 * (percent);
    }
}
