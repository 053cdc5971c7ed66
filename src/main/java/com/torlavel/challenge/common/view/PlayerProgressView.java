/*
 * Draws the overlay by hand: each setter stores its value and calls invalidate, and onDraw paints
 * from those fields on every redraw. onMeasure reserves one text line, a gap and the bar, and
 * onDraw places the bar under the text's descent plus the same gap, so the two must keep the same
 * stacking of text, gap and bar.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.torlavel.challenge.R;

/**
 * Player overlay of ClassicProgressFragment: one text line with the section and workout title on
 * the left and the countdown clock on the right, and below it the progress bar of the current
 * event, drawn in the challenge colour while a challenge runs.
 */
public class PlayerProgressView extends View {

    private Paint mTextPaint;
    private Paint mBarPaint;
    private float mBarHeight;
    private float mGap;

    /**
     * Strings start empty, and the setters turn null into empty, so drawText never receives null.
     */
    private String mClockText = "";
    private String mWorkoutTitle = "";
    private String mSectionTitle = "";
    /**
     * Kept within 0 to 1 by setProgress, so the filled part never runs past the track.
     */
    private float mProgress;
    private boolean mShowProgressBar;
    private boolean mChallengeMode;

    public PlayerProgressView(Context context) {
        super(context);
        init();
    }

    public PlayerProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.white));
        // 16sp converted to pixels, so the text follows the user's font scale.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        mBarPaint = new Paint();
        // 6dp bar and 8dp gap in pixels; at a density of 2 they are 12 and 16 px.
        mBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        mGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    public void setClockText(String clockText) {
        mClockText = clockText == null ? "" : clockText;
        invalidate();
    }

    /**
     * Fraction of the current event, 0 to 1; values outside are drawn as empty or full.
     */
    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void showProgressBar(boolean show) {
        mShowProgressBar = show;
        invalidate();
    }

    public void setChallengeMode(boolean challengeMode) {
        mChallengeMode = challengeMode;
        invalidate();
    }

    public void setWorkoutTitle(String workoutTitle) {
        mWorkoutTitle = workoutTitle == null ? "" : workoutTitle;
        invalidate();
    }

    public void setSectionTitle(String sectionTitle) {
        mSectionTitle = sectionTitle == null ? "" : sectionTitle;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the text line and the bar, so the bar's showing or hiding never changes it.
        int height = (int) Math.ceil(getPaddingTop() + mTextPaint.descent() - mTextPaint.ascent()
                + mGap + mBarHeight + getPaddingBottom());
        // resolveSize keeps the computed height unless the parent's spec is exact or caps it
        // lower.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // ascent is negative, so subtracting it puts the baseline one text ascent below the top
        // padding, e.g. padding 4 and ascent -15 give 19.
        float baseline = getPaddingTop() - mTextPaint.ascent();

        // A section "Warm up" and title "Squats" read "Warm up Squats"; an empty section shows the
        // title alone.
        String title = TextUtils.isEmpty(mSectionTitle) ? mWorkoutTitle : mSectionTitle + " " + mWorkoutTitle;
        // The paint is shared, so the alignment is set before each drawText: the title starts at
        // the left edge and the clock ends at the right edge.
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(title, left, baseline, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mClockText, right, baseline, mTextPaint);

        if (mShowProgressBar) {
            // Same offset onMeasure reserved: the text's full height plus the gap.
            float top = baseline + mTextPaint.descent() + mGap;
            mBarPaint.setColor(getResources().getColor(R.color.darkest_gray_30));
            // The full-width track is drawn first and the fill over it; progress 0.25 on a 400 px
            // track fills 100 px.
            canvas.drawRect(left, top, right, top + mBarHeight, mBarPaint);
            mBarPaint.setColor(getResources().getColor(mChallengeMode ? R.color.progress_challenge_end : R.color.progress_default_end));
            canvas.drawRect(left, top, left + (right - left) * mProgress, top + mBarHeight, mBarPaint);
        }
    }
}
