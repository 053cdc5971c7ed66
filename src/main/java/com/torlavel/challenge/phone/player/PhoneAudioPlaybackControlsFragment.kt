/*
 * Shows playback controls for a media session on a phone screen: play/pause, rewind, fast-forward,
 * a position bar with elapsed and remaining time, a background-music volume slider and a mute
 * toggle that also hides the song text. A session token arrives through an Otto bus event,
 * initializeMediaController builds a MediaControllerCompat from it, and the controller callback
 * then drives updateProgress and onStateChanged whenever state or metadata change. User actions
 * either go to the transport controls or are posted as bus events. Views are bound in onCreateView
 * and wired in onActivityCreated, and the bus and controller callback are registered in onStart
 * and released in onStop.
 */
package com.torlavel.challenge.phone.player

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AppCompatDelegate
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.torlavel.challenge.R
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.otto.BackgroundMusicStateEvent
import com.torlavel.challenge.phone.otto.BackgroundVolumeEvent
import com.torlavel.challenge.phone.otto.MediaInitializedEvent
import com.torlavel.challenge.phone.otto.SongMetadataInfoEvent
import com.torlavel.challenge.phone.otto.StartAudioPlayer
import com.squareup.otto.Subscribe

class PhoneAudioPlaybackControlsFragment : Fragment() {
    /**
     * Background-music volume on a 0..100 scale, separate from mSeekbar, which holds the track
     * position in milliseconds.
     */
    private var mMusicVolumeSlider: SeekBar? = null
    private var mSeekbar: SeekBar? = null
    private var mCurrentTimeTv: TextView? = null
    private var mDurationTv: TextView? = null
    private var mPlayPause: ImageView? = null
    private var mRewind: ImageView? = null
    private var mFastForward: ImageView? = null
    private var mToggleMute: CheckBox? = null

    private var mSongTitleTv: TextView? = null
    private var mSongArtistTv: TextView? = null
    private var mSongAlbumTv: TextView? = null
    private var mSongDividerTv: TextView? = null
    /**
     * Volume restored when mute is unchecked; it is set on each slider release, starts at 50, and
     * a stored 0 is replaced by 50 on unmute.
     */
    private var mLastVolume: Int? = null

    /**
     * True while the user drags the position bar; updateSeekbar leaves the thumb and time labels
     * alone meanwhile.
     */
    private var mIsTracking: Boolean = false
    /**
     * Last playback state code seen by onStateChanged; -1000 is not a PlaybackStateCompat state,
     * so the first call always redraws the play/pause icon.
     */
    private var mLastState = -1000

    /**
     * Cached by initializeMediaController and updateProgress; the duration getter reads it, so
     * duration is 0 until metadata has been fetched.
     */
    private var mMetadata: MediaMetadataCompat? = null
    private var mMediaControllerCallback: MediaControllerCompat.Callback? = null

    private var mTransportControls: MediaControllerCompat.TransportControls? = null
    private var mMediaController: MediaControllerCompat? = null

    /**
     * Nothing in this class assigns another value, so the LOCAL checks in the play and pause paths
     * always pass.
     */
    private var mLocation: PlaybackLocation = PlaybackLocation.LOCAL
    /**
     * Set by mediaInitialized; while it is null, initializeMediaController does nothing and all
     * transport actions are skipped.
     */
    internal var mToken: MediaSessionCompat.Token? = null


    private val mHandler = Handler()

    private enum class PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Returns a new callback on each call; initializeMediaController calls it only when none is
     * cached, so one instance is both registered and unregistered.
     */
    fun createMediaControllerCallback(): MediaControllerCompat.Callback {
        return MediaControllerCallback()
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        /**
         * The position bar is refreshed only for states other than NONE, but the icon logic in
         * onStateChanged runs for every state.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            if (state.state != PlaybackStateCompat.STATE_NONE) {
                updateProgress()
            }
            onStateChanged()
        }

        /**
         * The passed metadata is ignored; the fragment's method re-reads it from the controller
         * through updateProgress.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            this@PhoneAudioPlaybackControlsFragment.onMetadataChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null inflater the view and every bound field stay null, and each later access
        // uses ?. so that work is just skipped.
        val view = inflater?.inflate(R.layout.fragment_phone_audio_playback_controls, container, false)

        mMusicVolumeSlider = view?.findViewById<View>(R.id.playback_controls_seek_bar) as SeekBar?
        mSeekbar = view?.findViewById<View>(R.id.audio_seekbar) as SeekBar?
        mPlayPause = view?.findViewById<View>(R.id.play_pause_button) as ImageView?
        mFastForward = view?.findViewById<View>(R.id.audio_fast_forward_btn) as ImageView?
        mRewind = view?.findViewById<View>(R.id.audio_rewind_btn) as ImageView?
        mCurrentTimeTv = view?.findViewById<View>(R.id.audio_current_time_tv) as TextView?
        mDurationTv = view?.findViewById<View>(R.id.audio_duration_tv) as TextView?

        mSongTitleTv = view?.findViewById<View>(R.id.audio_controls_song_title_tv) as TextView?
        mSongArtistTv = view?.findViewById<View>(R.id.audio_controls_song_artist_tv) as TextView?
        mSongAlbumTv = view?.findViewById<View>(R.id.audio_controls_song_album_tv) as TextView?
        mSongDividerTv = view?.findViewById<View>(R.id.audio_control_song_data_divider) as TextView?

        mToggleMute = view?.findViewById<View>(R.id.audio_control_mute_cb) as CheckBox?

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Matches the slider's initial progress of 50 set below.
        mLastVolume = 50

        // Setting the slider progress from code does not fire onStopTrackingTouch, so mLastVolume
        // keeps the pre-mute value. Example: release at 30 stores 30; checking mute sets the
        // slider to 0; unchecking restores 30 and posts a volume event of 30.
        mToggleMute?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                BusProvider.getInstance().post(BackgroundMusicStateEvent(AudioService.BackgroundMusicState.DISABLED))
                mMusicVolumeSlider?.progress = 0
            } else {
                BusProvider.getInstance().post(BackgroundMusicStateEvent(AudioService.BackgroundMusicState.ENABLED))
                if (mLastVolume == 0) {
                    mLastVolume = 50
                }
                mMusicVolumeSlider?.progress = mLastVolume ?: 0
                BusProvider.getInstance().post(BackgroundVolumeEvent(mMusicVolumeSlider?.progress ?: 0))
            }
            setSongMetadataState()
        }

        // No playback state means nothing is playing yet, so the audio player is started over the
        // bus; with a state, PLAYING pauses, PAUSED resumes, and any other state does nothing.
        mPlayPause?.setOnClickListener {
            if (mMediaController?.playbackState != null) {
                val state = mMediaController?.playbackState?.state
                if (state != null && state == PlaybackStateCompat.STATE_BUFFERING) {
                    // Ignore taps while buffering
                } else if (state != null && state == PlaybackStateCompat.STATE_PLAYING) {
                    pause()
                } else if (state != null && state == PlaybackStateCompat.STATE_PAUSED) {
                    if (mLocation === PlaybackLocation.LOCAL) {
                        mTransportControls?.play()
                    }
                }
            } else {
                // Passes the current mute state as the first argument and false as the second.
                startAudioService()
            }
        }

        mFastForward?.setOnClickListener { mTransportControls?.fastForward() }

        mRewind?.setOnClickListener { mTransportControls?.rewind() }

        mMusicVolumeSlider?.max = 100
        mMusicVolumeSlider?.progress = 50
        mMusicVolumeSlider?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            // Volume is committed only on release, not while dragging. Setting isChecked fires the
            // mute listener when the value changes: releasing at 0 checks mute and posts DISABLED;
            // releasing above 0 on a muted slider unchecks it, which restores mLastVolume and
            // posts that volume even when transport controls are missing.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mLastVolume = seekBar.progress
                mToggleMute?.isChecked = seekBar.progress == 0
                if (mTransportControls != null) {
                    BusProvider.getInstance().post(BackgroundVolumeEvent(seekBar.progress))
                }
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit
        })

        mSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Runs for both user and code changes, so the labels follow the finger while
                // tracking. Example: duration 180000 and progress 60000 show the elapsed time of
                // 60000 and "-" plus the formatted 120000.
                mCurrentTimeTv?.text = Utils.formatMillis(progress)
                mDurationTv?.text = "-" + Utils.formatMillis(duration - progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mIsTracking = true
            }

            // Seeking needs transport controls. The tracking flag is cleared even without them.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mTransportControls?.seekTo(seekBar.progress.toLong())
                mIsTracking = false
            }
        })

        // Applies the mute toggle's button drawable after the listeners are attached.
        setMuteButtonDrawable()
    }

    override fun onStart() {
        super.onStart()
        // The bus is registered before connecting, so a MediaInitializedEvent posted from here on
        // reaches mediaInitialized.
        BusProvider.getInstance().register(this)
        initializeMediaController()
    }

    override fun onStop() {
        super.onStop()
        // Only the callback is released; controller, transport controls and token are kept, so the
        // next onStart registers the same callback again.
        if (mMediaController != null && mMediaControllerCallback != null) {
            mMediaController?.unregisterCallback(mMediaControllerCallback!!)
        }
        BusProvider.getInstance().unregister(this)
    }

    private fun setSongMetadata(title: String?, artist: String?, album: String?) {
        mSongTitleTv?.text = title
        mSongArtistTv?.text = artist
        mSongAlbumTv?.text = album
        setSongMetadataState()
    }

    private fun setSongMetadataState() {
        // INVISIBLE keeps the layout space; a missing checkbox counts as unchecked, so the text
        // stays visible.
        mSongTitleTv?.visibility = if (mToggleMute?.isChecked ?: false) View.INVISIBLE else View.VISIBLE
        mSongAlbumTv?.visibility = if (mToggleMute?.isChecked ?: false) View.INVISIBLE else View.VISIBLE
        mSongArtistTv?.visibility = if (mToggleMute?.isChecked ?: false) View.INVISIBLE else View.VISIBLE
        mSongDividerTv?.visibility = if (mToggleMute?.isChecked ?: false) View.INVISIBLE else View.VISIBLE
    }

    private fun setMuteButtonDrawable() {
        var muteDrawable: Drawable? = null

        muteDrawable = ContextCompat.getDrawable(activity, R.drawable.audio_mute_toggle)

        mToggleMute?.buttonDrawable = muteDrawable
    }

    /**
     * Creates the controller, transport controls and callback lazily, each only once, registers
     * the callback on every call and refreshes the cached metadata; without a token nothing
     * happens, and a RemoteException is printed and swallowed.
     */
    private fun initializeMediaController() {
        val token = mToken
        try {
            if (token != null) {
                if (mMediaController == null) {
                    mMediaController = MediaControllerCompat(activity, token)
                }
                if (mTransportControls == null) {
                    mTransportControls = mMediaController?.transportControls
                }
                if (mMediaControllerCallback == null) {
                    mMediaControllerCallback = createMediaControllerCallback()
                }
                if (mMediaController != null) {
                    mMediaController!!.registerCallback(mMediaControllerCallback!!)
                }
                mMetadata = mMediaController?.metadata
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    private fun onMetadataChanged() {
        if (mMediaController != null) {
            updateProgress()
        }
    }

    /**
     * The icon is redrawn only when the state differs from mLastState or the controller or state
     * is missing, and only PAUSED (play icon) and PLAYING (pause icon) change it. Example: two
     * PLAYING updates in a row redraw once; a missing state is then recorded as STATE_ERROR.
     */
    private fun onStateChanged() {
        val state = mLastState
        val playbackState = mMediaController?.playbackState

        if (mMediaController == null || playbackState == null || state != playbackState.state) {
            if (mMediaController?.playbackState?.state == PlaybackStateCompat.STATE_PAUSED) {
                mPlayPause?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_play))
            } else if (mMediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                mPlayPause?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_pause))
            }
        }

        var lastState = PlaybackStateCompat.STATE_ERROR
        if (mMediaController?.playbackState != null) {
            lastState = mMediaController!!.playbackState!!.state
        }

        mLastState = lastState
    }

    /**
     * Does nothing until initializeMediaController has obtained transport controls.
     */
    fun pause() {
        if (mLocation === PlaybackLocation.LOCAL) {
            if (mTransportControls != null) {
                mTransportControls?.pause()
            }
        }
    }

    /**
     * Otto calls this only while the fragment is registered, between onStart and onStop.
     */
    @Subscribe
    fun mediaInitialized(event: MediaInitializedEvent) {
        mToken = event.token
        initializeMediaController()
    }

    private fun startAudioService() {
        BusProvider.getInstance().post(StartAudioPlayer(mToggleMute?.isChecked ?: false, false))
    }

    /**
     * Sends AudioService an intent with the stop-foreground action through startService.
     */
    private fun stopAudioService() {
        val stopIntent = Intent(activity, AudioService::class.java)
        stopIntent.action = Constants.getInstance().STOPFOREGROUND_ACTION
        activity.startService(stopIntent)
    }

    /**
     * Reloads metadata each time; without it the position bar keeps its previous values.
     */
    private fun updateProgress() {
        mMetadata = mMediaController?.metadata
        if (mMetadata != null) {
            updateSeekbar(currentPosition, bufferPosition, duration)
        }
    }

    private fun updateSeekbar(position: Int, bufferPosition: Int, duration: Int) {
        // While the user drags, the thumb and time labels are left alone so updates don't fight
        // the finger. Max and buffer still follow the session; max is set first, so that the
        // progress is not clamped to the old max.
        mSeekbar?.max = duration
        if (!mIsTracking) {
            mSeekbar?.progress = position
            mCurrentTimeTv?.text = Utils.formatMillis(position)
            mDurationTv?.text = "-" + Utils.formatMillis(duration - position)
        }

        // The secondary track shows how far the stream has buffered, in the same milliseconds as
        // the primary progress.
        mSeekbar?.secondaryProgress = bufferPosition
    }

    /**
     * Sets the song text from the event, then reapplies the mute-based visibility.
     */
    @Subscribe
    fun updateSongMetadata(event: SongMetadataInfoEvent) {
        setSongMetadata(event.title, event.artist, event.album)
    }

    /**
     * Position in milliseconds from the controller's last playback state, narrowed to Int for the
     * SeekBar; 0 without a controller or state.
     */
    private val currentPosition: Int
        get() {
            var currentPosition = 0
            if (mMediaController != null && mMediaController!!.playbackState != null) {
                currentPosition = mMediaController!!.playbackState!!.position.toInt()
            }
            return currentPosition
        }

    /**
     * Buffered position in milliseconds, narrowed to Int; 0 without a controller or state.
     */
    private val bufferPosition: Int
        get() {
            var bufferPosition = 0
            if (mMediaController != null && mMediaController!!.playbackState != null) {
                bufferPosition = mMediaController!!.playbackState!!.bufferedPosition.toInt()
            }
            return bufferPosition
        }

    /**
     * Reads METADATA_KEY_DURATION from the cached metadata, which gives 0 when the key is absent;
     * the value is narrowed to Int.
     */
    private val duration: Int
        get() {
            var duration = 0
            if (mMetadata != null) {
                duration = mMetadata!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
            }
            return duration
        }

    companion object {

        /**
         * Returns a fragment with an empty arguments bundle; no arguments are read back in this
         * class.
         */
        fun newInstance(): PhoneAudioPlaybackControlsFragment {
            val phoneAudioPlaybackControlsFragment = PhoneAudioPlaybackControlsFragment()
            val args = Bundle()

            phoneAudioPlaybackControlsFragment.arguments = args
            return phoneAudioPlaybackControlsFragment
        }
    }

}
