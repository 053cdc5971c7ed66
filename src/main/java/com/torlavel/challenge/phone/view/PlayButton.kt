/*
 * Shows a play/pause toggle as an animated vector drawable whose starting mode comes from the
 * PlayActionButton styleable attribute. currentMode picks which of two lazily loaded drawables is
 * shown, and playAnimation sets that drawable again and starts it. A click replays the animation
 * for the current mode and then calls the optional listener. changeMode switches the mode and
 * animates only when the mode actually changes.
 */
package com.torlavel.challenge.phone.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.torlavel.challenge.R

class PlayButton constructor(context: Context, attrs: AttributeSet, defStyle: Int) : ImageView(context, attrs, defStyle) {

    var currentMode: Mode
        private set

    /**
     * These lazy delegates are declared before the init block, so they already exist when init
     * calls getCurrentDrawable, which loads only the drawable for the starting mode.
     */
    private val playToPauseDrawable: Drawable by lazy {
        getAPICompatVectorDrawable(context, R.drawable.play_to_pause_animation)
    }

    private val pauseToPlayDrawable: Drawable by lazy {
        getAPICompatVectorDrawable(context, R.drawable.pause_to_play_animation)
    }

    private val maximumAnimationDuration: Long by lazy {
        context.resources.getInteger(R.integer.rotate_animation_duration).toLong()
    }

    private var listener: OnPlayButtonClickListener? = null

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.PlayActionButton, 0, 0)
        try {
            // Reads index 0 of the styleable array with a default of 2. getMode maps 0 to
            // PLAY_TO_PAUSE and every other value, the default included, to PAUSE_TO_PLAY.
            val mode = attributes.getInteger(0, 2)
            currentMode = getMode(mode)
            Log.d("PlayButton", currentMode.name)
        } finally {
            // The TypedArray is recycled in finally, so it is released even when reading throws.
            attributes.recycle()
        }

        setOnClickListener {
            playAnimation()
            listener?.onClick(this)
        }
        setImageDrawable(getCurrentDrawable())
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    fun getCurrentDrawable(): Drawable {
        return getAnimationDrawable()
    }

    fun getAPICompatVectorDrawable(callingContext: Context, resourceId: Int): Drawable {
        // Lollipop and later use the platform drawable, and earlier versions use the compat class
        // to inflate animated vectors. The !! throws if the resource gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(callingContext.applicationContext, resourceId)!!
        } else {
            return AnimatedVectorDrawableCompat.create(callingContext, resourceId) as Drawable
        }
    }


    fun playAnimation() {
        setImageDrawable(getCurrentDrawable()) // reset the drawable to be prepared for the next animation
        startAsAnimatable(getCurrentDrawable())

    }

    /**
     * Synchronized, so two concurrent callers cannot both see a different mode and each start an
     * animation.
     */
    @Synchronized fun changeMode(mode: Mode) {
        if (mode != currentMode) {
            currentMode = mode
            playAnimation()
        }
    }

    private fun getMode(mode: Int): Mode {
        when (mode) {
            0 -> return Mode.PLAY_TO_PAUSE
            2 -> return Mode.PAUSE_TO_PLAY
            else -> return Mode.PAUSE_TO_PLAY
        }
    }

    fun getOppositeMode(): Mode {
        // Ordinals pair up: 0 (PLAY_TO_PAUSE) gives 1 (PAUSE_TO_PLAY), and 1 gives 0.
        val oppositeIndex = if ((currentMode.ordinal) % 2 == 0) currentMode.ordinal + 1 else currentMode.ordinal - 1
        return Mode.values()[oppositeIndex]
    }


    private fun getAnimationDrawable(): Drawable {
        when (currentMode) {
            Mode.PLAY_TO_PAUSE -> return playToPauseDrawable
            Mode.PAUSE_TO_PLAY -> return pauseToPlayDrawable
        }
        return playToPauseDrawable
    }

    fun setOnPlayButtonClickListener(listener: OnPlayButtonClickListener) {
        this.listener = listener
    }

    private fun startAsAnimatable(drawable: Drawable) {
        if (drawable is Animatable) {
            drawable.start()
        }
    }


    enum class Mode constructor(private val modeInt: Int, val isShowingPlayIcon: Boolean = false) {
        PLAY_TO_PAUSE(0, true), PAUSE_TO_PLAY(2);

    }

    /**
     * Interface definition for a callback to be invoked when the PlayButton is clicked
     */
    interface OnPlayButtonClickListener {

        /**
         * Called when a PlayButton has been clicked.
         *
         * @param view The PlayButton that was clicked.
         */
        fun onClick(view: View)
    }

}
