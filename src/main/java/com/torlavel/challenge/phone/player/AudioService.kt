/*
 * Plays an audio workout in one ExoPlayer and runs background music beside it, either from a
 * second ExoPlayer (local files or a streamed URL) or from a Feed.fm player, inside a foreground
 * media-browser service. The start intent carries URLs, ids and a JSON workout session.
 * onStartCommand stores them, then builds the media session, its controller, the players and the
 * notification art, in that order. Commands from notification actions, the media session callback
 * and the Otto bus all end in Play, Pause, fastForward or rewind. Workout player state changes
 * update the session state, post analytics and QoS events, and start main-thread handler loops
 * that drive progress, the music fade, station switching and completion.
 */
package com.torlavel.challenge.phone.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.support.annotation.RequiresApi
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.app.NotificationCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.TorlaVelEvent
import com.torlavel.challenge.common.model.SessionEvent
import com.torlavel.challenge.common.model.VideoQualityOfServiceMessage
import com.torlavel.challenge.common.model.WorkoutSession
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.SendTorlavelEvent
import com.torlavel.challenge.common.otto.SkynetQualityOfServiceMessageEvent
import com.torlavel.challenge.common.utils.BaseUIUtils
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.otto.AudioCompleteEvent
import com.torlavel.challenge.phone.otto.BackgroundMusicStateEvent
import com.torlavel.challenge.phone.otto.BackgroundVolumeEvent
import com.torlavel.challenge.phone.otto.MediaInitializedEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.gson.Gson
import com.squareup.otto.Subscribe

import fm.feed.android.playersdk.FeedAudioPlayer
import fm.feed.android.playersdk.models.Station

import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Serves as the media browser service that hands out the session token and as the workout player's
 * listener, so onPlayerStateChanged drives the session's playback state.
 */
class AudioService : MediaBrowserServiceCompat(), Player.EventListener {
    /**
     * Workout player; its position and duration are the reference for every timecode, fade,
     * completion check and station switch.
     */
    internal var mExoplayer: SimpleExoPlayer? = null
    /**
     * Second ExoPlayer for background music, created for local files or for the streamed fallback;
     * it stays null while Feed.fm supplies the music, and buildStartStopEventParams uses that to
     * label the music source.
     */
    internal var mMusicPlayer: SimpleExoPlayer? = null
    var mNotificationManager: NotificationManager? = null
    internal var mMediaSession: MediaSessionCompat? = null
    /**
     * Created once in initializeMediaSession and then mutated by every state update, so the action
     * flags set there carry into every later state that is built.
     */
    internal var mStateBuilder: PlaybackStateCompat.Builder? = null
    /**
     * Last state seen by the controller callback, kept so it can react only when the state kind
     * changes.
     */
    var mPlaybackState: PlaybackStateCompat? = null
    internal var mMetadataBuilder: MediaMetadataCompat.Builder? = null
    /* Variables used for handling Feed.fm API */
    internal var mFeedPlayer: FeedAudioPlayer? = null
    internal var lastStationIndex: Int = 0
    /**
     * Index into mWorkoutSession.events of the segment holding the current timecode; starting at 0
     * means events[0] is tested first.
     */
    var mCurrWorkoutSessionIndex: Int = 0
    /**
     * Maps the slider from 0..1 onto 0.15..0.35, then applies the end-of-workout fade; slider 0.5
     * gives 0.15 + 0.10 = 0.25, and with modifier 0.5 that becomes 0.125.
     */
    private val mFeedVolume: Float
        get() = (0.15f + mSliderPercent * 0.20f) * mTimeVolumeModifier
    /**
     * Volume for the ExoPlayer music track: slider times fade, so slider 0.5 with no fade gives
     * 0.5.
     */
    private val mGenericMusicVolume: Float
        get() = mSliderPercent * mTimeVolumeModifier
    internal var mId: String? = null
    private var mWorkoutUrl: String? = null
    private var mMusicUrl: String? = null
    private var mOriginSource: String? = null
    private var mOriginIdentifier: String? = null
    private var mContext: Context = this
    private var mWorkoutImageUrl: String? = null
    var mWorkoutSession: WorkoutSession? = null
    /**
     * Gates whether Play and the seek methods touch the music; Pause ignores it.
     */
    var mBackgroundMusicState = BackgroundMusicState.ENABLED
    /**
     * When true, the first READY seeks the workout to the session's saved timecode.
     */
    var mShouldResume = false
    private var mWorkoutTitle: String? = null
    /**
     * Ensures the workout-started event is posted only once per service instance.
     */
    private var mStartEventSent = false
    /**
     * Ensures completion is reported only once, even though checkCompletion runs every ten
     * seconds.
     */
    private var mMarkedAsCompleted = false
    /**
     * Ensures the first-frame QoS message and the resume seek happen only on the first READY.
     */
    private var mFirstReady = true
    /**
     * Sentinel that matches no Player state, so the first transition is never read as leaving
     * buffering.
     */
    private var mLastState = -100000
    /**
     * Wall-clock ms when the players were created; the first-frame latency is READY time minus
     * this.
     */
    private var mTimePrepareStarted: Long = 0
    /**
     * Wall-clock ms at which the current buffering episode started; -1 means no episode is being
     * timed.
     */
    private var mBufferStartTime = -1L
    /**
     * Both stay -1 until onPlayerStateChanged sees a known duration, and are then captured once.
     */
    private var endTimeInSeconds = -1L
    private var mDuration = -1L
    /**
     * Default background volume until the first BackgroundVolumeEvent arrives.
     */
    private var mSliderPercent = 0.5f
    /**
     * 1.0 in normal play; falls toward 0 over the workout's last ten seconds.
     */
    private var mTimeVolumeModifier = 1.0f
    /**
     * Glide target kept in a field so the callback stays reachable while the image loads.
     */
    private var mNotificationTarget: SimpleTarget<Bitmap>? = null
    private var mNotificationBitmap: Bitmap? = null

    private var mMediaController: MediaControllerCompat? = null
    private var mMediaControllerCallback: MediaControllerCompat.Callback? = null

    internal var mPlayListener: FeedAudioPlayer.PlayListener? = null
    internal var mUnhandledErrorListener: FeedAudioPlayer.UnhandledErrorListener? = null
    internal var mOutOfMusicListener: FeedAudioPlayer.OutOfMusicListener? = null

    /* Variables used for handling update intervals */
    internal var mMainHandler: Handler? = Handler()
    /**
     * Set on each position discontinuity; buffering that starts within 1 s of it is not timed as a
     * buffer event.
     */
    private var mLastSeekTime: Long = 0
    private var mUpdateProgressRunnable: Runnable? = null
    private var mUpdateTenSecondsRunnable: Runnable? = null
    private var mBufferEventRunnable: Runnable? = null

    private val TAG = AudioService::class.java.simpleName
    /**
     * Suffixes appended to mId to find downloaded workout and music files in the app's private
     * files directory.
     */
    private val WORKOUT_FILE_NAME = "_workout"
    private val MUSIC_FILE_NAME = "_music"

    override fun onCreate() {
        super.onCreate()
        // Registers on the bus so the @Subscribe methods receive volume and music-state events;
        // onDestroy unregisters.
        BusProvider.getInstance().register(this)
    }


    /**
     * Dispatches on the intent action. START_STICKY lets the system restart the service with a
     * null intent, which matches no branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == Constants.getInstance().STARTFOREGROUND_ACTION) {
            Log.i(TAG, "Received Start Foreground Intent ")

            mWorkoutUrl = intent?.getStringExtra(EXTRA_WORKOUT_URL)
            mMusicUrl = intent?.getStringExtra(EXTRA_MUSIC_URL)
            mId = intent?.getStringExtra(EXTRA_WORKOUT_ID)
            mWorkoutTitle = intent?.getStringExtra(EXTRA_WORKOUT_TITLE)
            mOriginSource = intent?.getStringExtra(EXTRA_ORIGIN)
            mOriginIdentifier = intent?.getStringExtra(EXTRA_ORIGIN_IDENTIFIER)
            mWorkoutImageUrl = intent?.getStringExtra(EXTRA_WORKOUT_IMAGE_URL)
            // The boolean extra means muted, so true gives DISABLED.
            mBackgroundMusicState =
                    if (intent?.getBooleanExtra(EXTRA_BACKGROUND_MUSIC, false) == true) BackgroundMusicState.DISABLED
                    else BackgroundMusicState.ENABLED
            // Rebuilds the session that startActionPlayback serialized; Gson returns null when the
            // extra is missing, and the null checks below then fall back to "Unknown" or skip the
            // session.
            mWorkoutSession = Gson().fromJson<WorkoutSession>(intent?.getStringExtra(EXTRA_BACKGROUND_SESSION) ?: null, WorkoutSession::class.java)
            mShouldResume = intent?.getBooleanExtra(EXTRA_SHOULD_RESUME, false) ?: false

            // Order matters: the controller needs the session token, and the players' callbacks
            // write into the session, so the session is built first and the players last.
            initializeMediaSession()
            initializeMediaController()
            initializeMediaPlayer()
            loadNotificationBitmap()
        } else if (intent?.action == Constants.getInstance().STOPFOREGROUND_ACTION) {
            Log.i(TAG, "Received Stop Foreground Intent")
            // Unregisters the controller callback before pausing, so the resulting state changes
            // do not reach MediaControllerCallback; this needs initializeMediaController to have
            // run, or the elvis inside throws.
            releaseListeners()
            Pause()
            mMediaSession?.release()
            // Leaves foreground without removing the notification before the service stops itself.
            endForeground()
            stopSelf()
        } else if (intent?.action == Constants.getInstance().PAUSE_ACTION) {
            Pause()
        } else if (intent?.action == Constants.getInstance().PLAY_ACTION) {
            Play()
        } else if (intent?.action == Constants.getInstance().FF_ACTION) {
            fastForward()
        } else if (intent?.action ?: null == Constants.getInstance().RW_ACTION) {
            rewind()
        }
        return Service.START_STICKY
    }


    /**
     * Called on every Play; each call rebuilds the notification so its play/pause action matches
     * the current state.
     */
    private fun beginForeground() {
        val notification = buildNotification()
        startForeground(Constants.getInstance().NOTIFICATION_ID, notification)
    }

    private fun endForeground() {
        // false keeps the notification posted after leaving foreground, so a paused workout stays
        // controllable from it.
        stopForeground(false)
    }

    private fun releaseListeners() {
        mMediaController?.unregisterCallback(mMediaControllerCallback ?: throw NullPointerException())
    }

    /**
     * Cancels the handler loops before releasing the players; the runnables only test for a
     * non-null player, which stays set after release.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mMediaSession != null) {
            Log.e(TAG, "onDestroy:  media session release")
            mMediaSession?.release()
        }
        removeRunnables()
        if (mExoplayer != null) {
            mExoplayer?.release()
        }
        if (mMusicPlayer != null) {
            mMusicPlayer?.release()
        }
        BusProvider.getInstance().unregister(this)
        Log.e(TAG, "on onDestroy")
    }

    /**
     * Every client gets the same root named after the app; onLoadChildren below sends null, so the
     * browser tree has no items.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        return MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null)
    }

    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(null)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Glide loads the artwork asynchronously; when it arrives the bitmap is stored, the metadata
     * is rebuilt to include it, and the notification is reposted under the same ID so it replaces
     * the current one.
     */
    private fun loadNotificationBitmap() {
        mNotificationTarget = object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap?, transition: Transition<in Bitmap>?) {
                mNotificationBitmap = resource
                setMetadata()
                val notification = buildNotification()
                mNotificationManager?.notify(Constants.getInstance().NOTIFICATION_ID, notification)
            }
        }

        Glide.with(this).asBitmap().load(mWorkoutImageUrl).into(mNotificationTarget ?: throw NullPointerException())
    }

    /**
     * Picks the sources: if both downloaded files exist for mId, two local players are used;
     * otherwise the workout streams and music comes from either a streamed URL or Feed.fm.
     */
    private fun initializeMediaPlayer() {
        mExoplayer = ExoPlayerFactory.newSimpleInstance(
                mContext, DefaultTrackSelector(), DefaultLoadControl())
        mExoplayer?.setVolume(1f)
        mExoplayer?.addListener(this)
        mTimePrepareStarted = Date().time
        if (fileExists(mId + WORKOUT_FILE_NAME) && fileExists(mId + MUSIC_FILE_NAME)) {
            mMusicPlayer = ExoPlayerFactory.newSimpleInstance(
                    mContext, DefaultTrackSelector(), DefaultLoadControl())
            updateMusicVolume()
            prepareSource()
            prepareMusicSource()
        } else {
            // disableFeed != false is true for a null session, a null flag or true, so only an
            // explicit false starts Feed.fm.
            if (mWorkoutSession?.disableFeed != false) {
                prepareFallBackRemoteSource()
            } else {
                initFeedFm()
            }
            prepareRemoteSource()
        }
    }

    /**
     * Does nothing without a workout URL; otherwise it prepares the stream and starts all players
     * through Play.
     */
    private fun prepareRemoteSource() {
        if (mWorkoutUrl != null) {
            mExoplayer?.prepare(prepareRemoteMediaSource(mWorkoutUrl ?: ""))
            Play()
        }
    }

    /**
     * Stops and detaches any Feed player first so only one music source plays. The fixed 0.5
     * volume bypasses the slider until the next updateMusicVolume call.
     */
    internal fun prepareFallBackRemoteSource() {
        mFeedPlayer?.stop()
        clearFeed()
        mMusicPlayer = ExoPlayerFactory.newSimpleInstance(this,DefaultTrackSelector(), DefaultLoadControl())
        mMusicPlayer?.volume = 0.5f
        if (mMusicUrl != null) {
            mMusicPlayer?.prepare(prepareRemoteMediaSource(mMusicUrl ?: ""))
            Play()
        }
    }

    /**
     * Removes the three listeners before dropping the reference, so no Feed callback reaches this
     * service afterwards.
     */
    private fun clearFeed() {
        mFeedPlayer?.stop()
        mFeedPlayer?.removeUnhandledErrorListener(mUnhandledErrorListener)
        mFeedPlayer?.removePlayListener(mPlayListener)
        mFeedPlayer?.removeOutOfMusicListener(mOutOfMusicListener)
        mFeedPlayer = null
    }

    /**
     * Builds an MP4 stream over HTTP with user agent "Android", default timeouts and redirects
     * allowed between http and https; events go to mMainHandler with no listener attached.
     */
    fun prepareRemoteMediaSource(url: String): MediaSource {

        val uri = Uri.parse(url)
        val dataSourceFactory = DefaultHttpDataSourceFactory("Android",
                null /* listener */, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true /* allowCrossProtocolRedirects */)

        return ExtractorMediaSource(uri, dataSourceFactory, Mp4Extractor.FACTORY, mMainHandler, null)
    }

    /**
     * Converts the private file into a file URI through File.toURI, and the workout starts as soon
     * as it is ready.
     */
    private fun prepareSource() {
        val streamPath = getFileStreamPath(mId + WORKOUT_FILE_NAME)
        val mediaSource = ExtractorMediaSource(Uri.parse(streamPath.toURI().toString()),
                DefaultDataSourceFactory(this, "Test"), Mp4Extractor.FACTORY, null, null)
        mExoplayer?.prepare(mediaSource)
        mExoplayer?.playWhenReady = true
    }

    /**
     * Same as prepareSource for the music file; it only prepares when the music player was created
     * first.
     */
    private fun prepareMusicSource() {
        val streamPath = getFileStreamPath(mId + MUSIC_FILE_NAME)
        val mediaSource = ExtractorMediaSource(Uri.parse(streamPath.toURI().toString()),
                DefaultDataSourceFactory(this, "Test"), Mp4Extractor.FACTORY, null, null)
        if (mMusicPlayer != null) {
            mMusicPlayer?.prepare(mediaSource)
            mMusicPlayer?.playWhenReady = true
        }
    }

    /**
     * Builds the session and maps each transport callback onto this service's own play, pause and
     * seek methods.
     */
    private fun initializeMediaSession() {
        mMediaSession = MediaSessionCompat(this, "com.torlavel.challenge." + PhonePlayerFragment::class.java.simpleName)

        mMediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mMediaSession?.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                return super.onMediaButtonEvent(mediaButtonEvent)
            }

            override fun onPrepare() {
                super.onPrepare()
            }

            override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
                super.onPrepareFromMediaId(mediaId, extras)
            }

            override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
                super.onPrepareFromSearch(query, extras)
            }

            override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
                super.onPrepareFromUri(uri, extras)
            }

            override fun onPlay() {
                super.onPlay()
                Play()
            }

            override fun onPause() {
                super.onPause()
                Pause()
            }

            override fun onFastForward() {
                super.onFastForward()
                fastForward()
            }

            override fun onRewind() {
                super.onRewind()
                rewind()
            }

            // Skip next and previous reuse the fast-forward and rewind seeks.
            override fun onSkipToNext() {
                super.onSkipToNext()
                fastForward()
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                rewind()
            }

            // Same teardown as the stop-foreground intent in onStartCommand.
            override fun onStop() {
                super.onStop()
                releaseListeners()
                Pause()
                mMediaSession?.release()
                endForeground()
                stopSelf()
            }

            // Seeks only the workout; the music keeps its own position.
            override fun onSeekTo(pos: Long) {
                mExoplayer?.seekTo(pos)
                super.onSeekTo(pos)
            }
        })

        // Built once; starts STOPPED at position -1 with speed 1, advertising play, pause, stop,
        // seek, fast-forward and rewind.
        if (mStateBuilder == null) {
            mStateBuilder = PlaybackStateCompat.Builder().setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                            PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_STOP or
                            PlaybackStateCompat.ACTION_SEEK_TO or
                            PlaybackStateCompat.ACTION_FAST_FORWARD or
                            PlaybackStateCompat.ACTION_REWIND
            ).setState(PlaybackStateCompat.STATE_STOPPED, -1, 1f)
        }

        val playbackState = mStateBuilder?.build()
        mMediaSession?.setPlaybackState(playbackState)
        // Publishing the token lets media browser clients connect; the bus event hands the same
        // token to in-app listeners.
        setSessionToken(mMediaSession?.sessionToken)

        BusProvider.getInstance().post(MediaInitializedEvent(mMediaSession?.sessionToken))

        setMetadata()
    }

    /**
     * Rebuilds the metadata from the reused builder; it runs at init, when the artwork arrives and
     * on each READY, so the duration is refreshed once the player knows it (ExoPlayer reports
     * C.TIME_UNSET before that).
     */
    private fun setMetadata() {
        if (mMediaSession != null) {
            if (mMetadataBuilder == null) {
                mMetadataBuilder = MediaMetadataCompat.Builder()
            }
            mMetadataBuilder?.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mId)
            mMetadataBuilder?.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mWorkoutTitle)
            mMetadataBuilder?.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mWorkoutTitle)
            mMetadataBuilder?.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Audio Workout")
            mMetadataBuilder?.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Audio Workout")
            mMetadataBuilder?.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mWorkoutImageUrl)
            mNotificationBitmap?.let { mMetadataBuilder?.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it) }

            if (mExoplayer != null) {
                mMetadataBuilder?.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mExoplayer?.duration ?: 0L)
            } else {
                mMetadataBuilder?.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
            }
            mMediaSession?.setMetadata(mMetadataBuilder?.build())
        }
        // Marks the session active on every call, including when no session exists yet, in which
        // case the safe call does nothing.
        mMediaSession?.isActive = true
    }

    /**
     * Music resumes only while background music is enabled; the workout always resumes and the
     * service re-enters the foreground with a fresh notification.
     */
    private fun Play() {
        if (mBackgroundMusicState == BackgroundMusicState.ENABLED) {
            if (mFeedPlayer != null) {
                Log.e(AudioService::class.java.simpleName, "Playing Feed.fm")
                mFeedPlayer?.play()
            }
            if (mMusicPlayer != null) {
                Log.e(AudioService::class.java.simpleName, "Playing local music")
                mMusicPlayer?.playWhenReady = true
            }
        }
        if (mExoplayer != null) {
            mExoplayer?.playWhenReady = true
            beginForeground()
        }
    }

    /**
     * Pauses every player whatever the music state is, then leaves the foreground while keeping
     * the notification.
     */
    private fun Pause() {
        if (mFeedPlayer != null) {
            Log.e(AudioService::class.java.simpleName, "Pause feed.fm")
            mFeedPlayer?.pause()
        }
        if (mMusicPlayer != null) {
            Log.e(AudioService::class.java.simpleName, "Pause local music")
            mMusicPlayer?.playWhenReady = false
        }
        if (mExoplayer != null) {
            mExoplayer?.playWhenReady = false
            endForeground()
        }
    }

    /**
     * Music moves 1.5 s while the workout moves 15 s; a workout at 60000 ms goes to 75000, and
     * music at 60000 goes to 61500.
     */
    private fun fastForward() {
        if (mBackgroundMusicState == BackgroundMusicState.ENABLED && mMusicPlayer != null) {
            mMusicPlayer?.seekTo((mMusicPlayer?.currentPosition ?: 0L) + 1500)
        }
        if (mExoplayer != null) {
            mExoplayer?.seekTo((mExoplayer?.currentPosition ?: 0L) + 15000)
        }
    }

    /**
     * Mirror of fastForward: a workout at 30000 ms goes to 15000, and music at 30000 goes to
     * 28500.
     */
    private fun rewind() {
        if (mBackgroundMusicState == BackgroundMusicState.ENABLED && mMusicPlayer != null) {
            mMusicPlayer?.seekTo((mMusicPlayer?.currentPosition ?: 0L) - 1500)
        }
        if (mExoplayer != null) {
            mExoplayer?.seekTo((mExoplayer?.currentPosition ?: 0L) - 15000)
        }
    }

    /**
     * Connects a controller to the service's own session so MediaControllerCallback sees every
     * playback state the service sets; the controller and callback are created once, but each call
     * registers the callback again.
     */
    private fun initializeMediaController() {
        if (mMediaSession != null) {
            val token = mMediaSession?.sessionToken
            if (token != null) {
                try {
                    if (mMediaController == null) {
                        mMediaController = MediaControllerCompat(this, token)
                    }
                    if (mMediaControllerCallback == null) {
                        mMediaControllerCallback = createMediaControllerCallback()
                    }
                    mMediaController?.registerCallback(mMediaControllerCallback ?: throw NullPointerException())
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun createMediaControllerCallback(): MediaControllerCompat.Callback {
        return MediaControllerCallback()
    }

    /**
     * Turns session state changes into session-end handling or notification refreshes.
     */
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            val lastState = mPlaybackState
            mPlaybackState = state
            // Acts only when the state kind changes; position-only updates, posted every 32 ms by
            // updateProgress, are ignored so the notification is not rebuilt on each tick.
            if (lastState == null || mPlaybackState == null || mPlaybackState?.state != lastState.state) {
                when (state.state) {
                    PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_NONE -> {
                        // Reports the stop with the workout position in whole seconds, pauses,
                        // leaves the foreground and tells listeners the audio finished.
                        BaseUIUtils.stopWorkoutSessionService(mContext, mWorkoutSession?.workoutSessionId ?: "Unknown",
                                (mExoplayer?.currentPosition?.toInt() ?: 0) / 1000)
                        Pause()
                        endForeground()
                        BusProvider.getInstance().post(AudioCompleteEvent())
                    }
                    else -> {
                        // Any other new state reposts the notification so its play/pause action
                        // matches.
                        val notification = buildNotification()
                        mNotificationManager?.notify(Constants.getInstance().NOTIFICATION_ID, notification)
                    }
                }
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        }

    }

    /**
     * Fetches the NotificationManager lazily and creates the channel on Android O and later before
     * building.
     */
    private fun buildNotification(): Notification {
        Log.e("javaClass", "Notification built")
        val style = NotificationCompat.MediaStyle()
        if (mNotificationManager == null) {
            mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel()
        }
        style.setMediaSession(mMediaSession?.sessionToken)
        // Indices 0, 1 and 2 are the actions added later, in order rewind, play/pause,
        // fast-forward, so the compact view shows all three; reordering those calls changes what
        // appears.
        style.setShowActionsInCompactView(0, 1, 2)
        style.setShowCancelButton(true)
        // The cancel button and a swipe-away both deliver ACTION_STOP as a media button intent.
        style.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))

        val builder = android.support.v4.app.NotificationCompat.Builder(this, CHANNEL_ID)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(android.support.v4.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(mWorkoutTitle).setContentText("Audio Workout")
                .setStyle(style)

        // Uses the downloaded artwork when present, else a bundled drawable, so the notification
        // has a large icon before Glide finishes.
        if (mNotificationBitmap != null) {
            builder.setLargeIcon(mNotificationBitmap) ?: builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.treadmill_test))
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.treadmill_test))
        }

        addRWAction(builder)
        addPlayPauseAction(builder)
        addFFAction(builder)
        return builder.build()
    }

    /**
     * Low importance gives a silent channel; badges are off and the controls are visible on the
     * lock screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createChannel() {
        val notificationChannel = NotificationChannel(CHANNEL_ID,
                "Media playback",
                NotificationManager.IMPORTANCE_LOW)
        notificationChannel.description = "Media playback controls"
        notificationChannel.setShowBadge(false)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        mNotificationManager?.createNotificationChannel(notificationChannel)
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {

    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    /**
     * Central reaction to workout player changes: captures the duration, syncs the session state,
     * starts or stops the update loops, and handles buffering, ready and ended in turn.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        val currentPosition = mExoplayer?.currentPosition ?: 0L

        // Captures the duration once it is known; a 600000 ms track gives endTimeInSeconds 600 and
        // mDuration 600000.
        if (endTimeInSeconds < 0 && (mExoplayer == null || mExoplayer?.duration != C.TIME_UNSET)) {
            endTimeInSeconds = (mExoplayer?.duration ?: 0L)/1000
        }

        if (mDuration < 0 && (mExoplayer == null || mExoplayer?.duration != C.TIME_UNSET)) {
            mDuration = mExoplayer?.duration ?: 0L
        }

        // playWhenReady alone decides PLAYING here, so the session shows playing even while
        // buffering; the start event is sent on the first play only.
        if (playWhenReady) {
            updateProgress()
            updateEveryTenSeconds()
            if (!mStartEventSent) {
                mStartEventSent = true
                BusProvider.getInstance().post(SendTorlavelEvent(TorlaVelEvent(TorlaVelEvent.Type.WORKOUT_STARTED_ORIGIN.type,
                        buildStartStopEventParams()), null))
            }
            mStateBuilder?.setState(PlaybackStateCompat.STATE_PLAYING, currentPosition, 1f)
        } else {
            mStateBuilder?.setState(PlaybackStateCompat.STATE_PAUSED, currentPosition, 0f)
            stopUpdateProcess()
        }
        mMediaSession?.setPlaybackState(mStateBuilder?.build())

        when (playbackState) {
            // Buffering within 1 s of a seek counts as seek-caused and is not timed; otherwise
            // timing starts and a 10 s report timer is armed.
            Player.STATE_BUFFERING -> {
                if (Date().time - mLastSeekTime > 1000) {
                    mBufferStartTime = Date().time
                    startBufferMessageTimeout()
                } else {
                    mBufferStartTime = -1
                }
            }
            Player.STATE_READY -> {
                setMetadata()
                if (playWhenReady) {
                    // Reports play or pause to the workout session with the position in whole
                    // seconds, e.g. 125400 ms becomes 125.
                    BaseUIUtils.sendWorkoutSessionPlayActionService(this, mWorkoutSession?.workoutSessionId ?: "Unknown", (mExoplayer?.currentPosition?.toInt()
                            ?: 0) / 1000)
                } else {
                   BaseUIUtils.stopWorkoutSessionService(applicationContext, mWorkoutSession?.workoutSessionId ?: "Unknown", (mExoplayer?.currentPosition?.toInt()
                           ?: 0) / 1000)
                }
                mMediaSession?.isActive = true


                // First READY only: reports first-frame latency in ms since the players were
                // created, and when resuming seeks to the saved timecode, e.g. 120 s becomes
                // 120000 ms.
                if (mFirstReady) {
                    if (mId != null) {
                        BusProvider.getInstance().post(SkynetQualityOfServiceMessageEvent(
                                VideoQualityOfServiceMessage.Action.FirstFrame.toString(),
                                Date().time / 1000,
                                Utils.getXDeviceType(this),
                                mId ?: "",
                                VideoQualityOfServiceMessage.buildFirstFrameProperties(
                                        if (mWorkoutSession?.workoutSessionId.isNullOrBlank()) "Unknown"
                                        else mWorkoutSession?.workoutSessionId, (Date().time - mTimePrepareStarted).toInt(), -1)))
                    }

                    if (mShouldResume) {
                        mWorkoutSession?.let {
                            mExoplayer?.seekTo(it.timecode * 1000L)
                        }
                    }
                    mFirstReady = false
                }

                // On leaving buffering, an episode longer than 250 ms is reported and its pending
                // 10 s timer cancelled; shorter episodes are discarded.
                if (mLastState == Player.STATE_BUFFERING && mBufferStartTime != -1L && (Date().time - mBufferStartTime) > 250) {
                    mMainHandler?.removeCallbacks(mBufferEventRunnable)
                    sendBufferMessage()
                } else {
                    mBufferStartTime = -1
                }
            }
            Player.STATE_ENDED -> {
                BaseUIUtils.stopWorkoutSessionService(applicationContext, mWorkoutSession?.workoutSessionId
                        ?: "Unknown", (mExoplayer?.currentPosition?.toInt() ?: 0) / 1000)
                // At the end of the workout the session is deactivated, all players are paused and the
                // session is stopped, which closes the player.
                mMediaSession?.setActive(false)
                Pause()
                // Publishing STOPPED makes MediaControllerCallback post AudioCompleteEvent and
                // leave the foreground.
                mMediaSession?.setPlaybackState(mStateBuilder?.setState(PlaybackStateCompat.STATE_STOPPED, currentPosition, 0f)?.build())
            }
        }

        // Remembered so the next READY can tell whether it follows buffering.
        mLastState = playbackState
    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onPlayerError(error: ExoPlaybackException) {

    }

    override fun onPositionDiscontinuity() {
        // Seeks cause discontinuities, so this time lets the buffering branch ignore the buffering
        // that follows a seek.
        mLastSeekTime = Date().time
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {

    }

    /**
     * FeedFmAvailabilityListener wires the player's listeners, applies the volume and starts the first
     * station on success. On failure playback falls back to streaming mMusicUrl.
     */
    private fun initFeedFm() {
        mFeedPlayer = FeedAudioPlayer(this, "YOUR_FEED_FM_TOKEN", "YOUR_FEED_FM_SECRET",
                FeedFmAvailabilityListener(this))
    }

    /**
     * Applies the two volume formulas, one per music source type; whichever source is null is
     * skipped.
     */
    fun updateMusicVolume() {
        Log.e("updateMusicVolume", "Feed Volume" + mFeedVolume.toString())
        mFeedPlayer?.setVolume(mFeedVolume)
        mMusicPlayer?.volume = mGenericMusicVolume
    }

    @Subscribe
    fun updateBackgroundVolume(event: BackgroundVolumeEvent) {
        mSliderPercent = (event.getVolumePercentage())
        updateMusicVolume()
    }

    @Subscribe
    fun updateBackgroundPlaybackState(event: BackgroundMusicStateEvent) {
        mBackgroundMusicState = event.state
        when (event.state) {
            BackgroundMusicState.ENABLED -> {
                mFeedPlayer?.play()
                mMusicPlayer?.setPlayWhenReady(true)
            }
            BackgroundMusicState.DISABLED -> {
                mFeedPlayer?.pause()
                mMusicPlayer?.setPlayWhenReady(false)
            }
        }
    }

    /**
     * Looks the name up in the app's private files directory.
     */
    fun fileExists(fname: String): Boolean {
        return getFileStreamPath(fname).exists()
    }

    /**
     * Self-rescheduling 32 ms loop; removing before posting means repeated calls from
     * onPlayerStateChanged never stack several loops, and stopUpdateProcess ends it.
     */
    private fun updateProgress() {
        if (mUpdateProgressRunnable == null) {
            mUpdateProgressRunnable = object : Runnable {
                override fun run() {
                    if (mExoplayer != null) {
                        updatePlaybackStateTimecode(USE_PLAYER_CURRENT_POSITION)
                        updateProgress()
                    }
                }
            }
        }
        mMainHandler?.removeCallbacks(mUpdateProgressRunnable)
        mMainHandler?.postDelayed(mUpdateProgressRunnable, UPDATE_PERIOD.toLong())
    }

    /**
     * Self-rescheduling ten-second loop that saves the timecode and checks completion;
     * stopUpdateProcess leaves it posted and only removeRunnables cancels it.
     */
    private fun updateEveryTenSeconds() {
        if (mUpdateTenSecondsRunnable == null) {
            mUpdateTenSecondsRunnable = object : Runnable {
                override fun run() {
                    if (mExoplayer != null) {
                        val currentTimeSeconds = (mExoplayer?.currentPosition?.toInt() ?: 0) / 1000
                        BaseUIUtils.updateWorkoutSessionTimecodeService(this@AudioService, mWorkoutSession?.workoutSessionId
                                ?: "Unknown", currentTimeSeconds)
                        checkCompletion(currentTimeSeconds)
                        updateEveryTenSeconds()
                    }
                }
            }
        }
        mMainHandler?.removeCallbacks(mUpdateTenSecondsRunnable)
        mMainHandler?.postDelayed(mUpdateTenSecondsRunnable, TEN_SECONDS.toLong())
    }

    /**
     * Completion means passing 88% of the duration, checked every ten seconds; with
     * endTimeInSeconds 600, 530 s gives 0.883 and counts, while 520 s gives 0.867 and does not. A
     * zero or unknown duration never completes.
     */
    private fun checkCompletion(currentTimeSeconds: Int) {
        if (endTimeInSeconds > 0 && !mMarkedAsCompleted) {
            if (currentTimeSeconds.toDouble() / endTimeInSeconds > 0.88) {
                BusProvider.getInstance().post(SendTorlavelEvent(TorlaVelEvent(TorlaVelEvent.Type.WORKOUT_COMPLETE_ORIGIN.type,
                        buildStartStopEventParams()), null))
                mMarkedAsCompleted = true
                Log.e(TAG, "onProgressChanged: marked as complete")
                Utils.increaseCompletedVideoViews(Utils.getSharedPreferences(this))
            }
        }
    }

    /**
     * The music label combines the source, decided by whether mMusicPlayer exists, with the
     * enabled state, e.g. "Feedfm_On"; missing origin values become "Unknown".
     */
    private fun buildStartStopEventParams(): HashMap<String, String> {
        val eventsProperties = HashMap<String, String>()
        eventsProperties.put("music", (if (mMusicPlayer == null) "Feedfm" else "JinglePunks") + "_" + (if (mBackgroundMusicState == BackgroundMusicState.ENABLED) "On" else "Off"))
        eventsProperties.put("network", Utils.getNetworkStatus(this))
        eventsProperties.put("media_type", "audio")
        eventsProperties.put("device_type", Utils.getXDeviceType(this))
        eventsProperties.put("workout_session_id", mWorkoutSession?.workoutSessionId
                ?: "Unknown")
        eventsProperties.put("source", mOriginSource ?: "Unknown")
        eventsProperties.put("identifier", mOriginIdentifier ?: "Unknown")
        return eventsProperties
    }

    /**
     * Describes a Feed.fm failure with the workout position in ms and the current segment's tags
     * as the station name.
     */
    internal fun buildFeedErrorEventParams(errorCode: String?): HashMap<String, String> {
        val eventsProperties = HashMap<String, String>()
        eventsProperties.put("workout_session_id", mWorkoutSession?.workoutSessionId
                ?: "Unknown")
        eventsProperties.put("workout_id", mId ?: "Unknown")
        eventsProperties.put("error_code", errorCode ?: "Unknown")
        eventsProperties.put("timecode", mExoplayer?.currentPosition?.toString()
                ?: 0.toString())
        eventsProperties.put("feed_station", mWorkoutSession?.events?.get(mCurrWorkoutSessionIndex)?.tags ?: "Unknown")
        return eventsProperties
    }

    /**
     * USE_PLAYER_CURRENT_POSITION (-1) means read the player position. It then checks the station
     * segment, publishes the state with the buffered position, and updates the fade, all from the
     * same timecode.
     */
    private fun updatePlaybackStateTimecode(initialTimecode: Int) {
        if (mMediaSession != null) {
            val timecode = if (initialTimecode > -1) initialTimecode else (mExoplayer?.currentPosition ?: 0L).toInt()
            mWorkoutSession?.events?.let { checkAndUpdateCurrentEvent(timecode, it) }

            // Reports PLAYING only when the player is both set to play and READY, so buffering
            // shows as paused with speed 0.
            if (mExoplayer?.playWhenReady ?: false && mExoplayer != null && mExoplayer?.playbackState == Player.STATE_READY) {
                mStateBuilder?.setState(PlaybackStateCompat.STATE_PLAYING, timecode.toLong(), 1f)
            } else {
                mStateBuilder?.setState(PlaybackStateCompat.STATE_PAUSED, timecode.toLong(), 0f)
            }
            mStateBuilder?.setBufferedPosition(mExoplayer?.bufferedPosition ?: 0L)
            mMediaSession?.setPlaybackState(mStateBuilder?.build())
            updateTimeVolumeModifier(timecode)
        }
    }

    /**
     * The fade is linear over the last ten seconds: with mDuration 600000 and timecode 595000 the
     * modifier is 5000 / 10000 = 0.5. Volume is reapplied only when the value changes, so the 32
     * ms loop does not reset it on every tick.
     */
    private fun updateTimeVolumeModifier(timecode: Int) {
        val oldValue = mTimeVolumeModifier
        if (isInLastTenSeconds(timecode)) {
            mTimeVolumeModifier = (mDuration - timecode) / 10000.0f
        } else {
            mTimeVolumeModifier = 1.0f
        }
        if (oldValue != mTimeVolumeModifier) {
            updateMusicVolume()
        }
    }

    /**
     * True once fewer than 10000 ms remain; while mDuration is still -1 this holds for every
     * timecode.
     */
    private fun isInLastTenSeconds(timecode: Int): Boolean {
        return (mDuration - timecode) < 10000
    }

    /**
     * Converts ms to seconds and searches again only when the time leaves the current segment's
     * inclusive start..end range; a missing bound counts as 0.
     */
    private fun checkAndUpdateCurrentEvent(timecode: Int, events: ArrayList<SessionEvent>) {
        if (events.isEmpty()) return
        var timecode = timecode
        timecode /= 1000
        if (timecode < (events[mCurrWorkoutSessionIndex].startTimecode ?: 0) || timecode > (events[mCurrWorkoutSessionIndex].endTimecode
                        ?: 0)) {
            updateCurrentEvent(timecode, events)
        }
    }

    /**
     * Linear scan over every segment; each one that contains the timecode sets the index and
     * switches the station, so with overlapping segments the last one wins.
     */
    private fun updateCurrentEvent(timecode: Int, events: ArrayList<SessionEvent>) {
        Log.e("AudioService", "SwitchStation")
        Log.e("AudioService", "Timecode: " + timecode.toString())
        for ((index, event) in events.withIndex()) {
            if (timecode >= (event.startTimecode ?: 0) && timecode <= (event.endTimecode ?: 0)) {
                mCurrWorkoutSessionIndex = index
                switchStation(event)
            }
        }
    }

    /**
     * Matches a Feed.fm station whose name equals the segment's tags, the last match winning; with
     * no match, null is passed to setActiveStation.
     */
    internal fun switchStation(event: SessionEvent) {
        var station: Station? = null
        Log.e("Audio Service", "Tags " + event.tags)

        mFeedPlayer?.getStationList()?.forEach { item ->
            if (item.getName() == event.tags) {
                station = item
            }
        }

        mFeedPlayer?.setActiveStation(station, false)
    }

    /**
     * Ends only the 32 ms progress loop.
     */
    private fun stopUpdateProcess() {
        if (mMainHandler != null && mUpdateProgressRunnable != null) {
            mMainHandler?.removeCallbacks(mUpdateProgressRunnable)
        }
    }

    /**
     * Cancels all three handler loops; onDestroy calls it before releasing the players.
     */
    private fun removeRunnables() {
        if (mMainHandler != null) {
            if (mUpdateTenSecondsRunnable != null) {
                mMainHandler?.removeCallbacks(mUpdateTenSecondsRunnable)
            }
            if (mUpdateProgressRunnable != null) {
                mMainHandler?.removeCallbacks(mUpdateProgressRunnable)
            }
            if (mBufferEventRunnable != null) {
                mMainHandler?.removeCallbacks(mBufferEventRunnable)
            }
        }
    }

    private fun startBufferMessageTimeout() {
        if (mBufferEventRunnable == null) {
            mBufferEventRunnable = object : Runnable {
                override fun run() {
                    if (mBufferStartTime > 0) {
                        sendBufferMessage()
                        mBufferStartTime = Date().time
                        startBufferMessageTimeout()
                    }
                }
            }
        }
        mMainHandler?.removeCallbacks(mBufferEventRunnable)
        mMainHandler?.postDelayed(mBufferEventRunnable, 10000)
    }

    /**
     * Sends the buffer duration in ms since mBufferStartTime and the content position, only when a
     * workout id is known.
     */
    private fun sendBufferMessage() {
        if (mId != null) {
            BusProvider.getInstance().post(SkynetQualityOfServiceMessageEvent(
                    VideoQualityOfServiceMessage.Action.BufferEvent.toString(),
                    Date().time / 1000,
                    Utils.getXDeviceType(this),
                    mId ?: "",
                    VideoQualityOfServiceMessage.buildBufferProperties(
                            if (mWorkoutSession?.workoutSessionId.isNullOrEmpty()) "Unknown"
                            else mWorkoutSession?.workoutSessionId, (Date().time - mBufferStartTime).toInt(), mExoplayer?.contentPosition
                            ?: -1L)))
        }
    }

    /**
     * Picks Pause or Play from the controller's current state and routes the tap back to
     * onStartCommand with the matching action; request code and flags are 0 in all three builders,
     * and the differing actions keep the PendingIntents apart.
     */
    private fun addPlayPauseAction(builder: android.support.v4.app.NotificationCompat.Builder) {
        val label: String
        val icon: Int
        val intent = Intent(this, AudioService::class.java)
        if (mMediaController != null && mMediaController?.playbackState != null
                && mMediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
            label = "Pause"
            icon = R.drawable.ic_pause_scalable
            intent.action = Constants.getInstance().PAUSE_ACTION
        } else {
            label = "Play"
            icon = R.drawable.ic_play_scalable
            intent.action = Constants.getInstance().PLAY_ACTION
        }
        val pendingIntent = PendingIntent.getService(this, 0, intent, 0)
        builder.addAction(android.support.v4.app.NotificationCompat.Action(icon, label, pendingIntent))
    }

    /**
     * Fast-forward action routed to onStartCommand through FF_ACTION.
     */
    private fun addFFAction(builder: android.support.v4.app.NotificationCompat.Builder) {
        val label = getString(R.string.exo_controls_fastforward_description)
        val icon = R.drawable.ic_ff_scalable
        val intent = Intent(this, AudioService::class.java)
        intent.action = Constants.getInstance().FF_ACTION
        val pendingIntent = PendingIntent.getService(this, 0, intent, 0)
        builder.addAction(android.support.v4.app.NotificationCompat.Action(icon, label, pendingIntent))
    }

    /**
     * Rewind action routed to onStartCommand through RW_ACTION.
     */
    private fun addRWAction(builder: android.support.v4.app.NotificationCompat.Builder) {
        val label = getString(R.string.exo_controls_rewind_description)
        val icon = R.drawable.ic_rw_scalable
        val intent = Intent(this, AudioService::class.java)
        intent.action = Constants.getInstance().RW_ACTION
        val pendingIntent = PendingIntent.getService(this, 0, intent, 0)
        builder.addAction(android.support.v4.app.NotificationCompat.Action(icon, label, pendingIntent))
    }

    /**
     * Whether background music follows play and seek commands; Pause stops it either way.
     */
    enum class BackgroundMusicState {
        ENABLED,
        DISABLED
    }

    /**
     * Runs the same three init steps as onStartCommand, in the same order, on the AsyncTask
     * background thread.
     */
    private class initPlayerAsync constructor(val service: AudioService) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg param: Void?): Void? {
            service.initializeMediaSession()
            service.initializeMediaController()
            service.initializeMediaPlayer()
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
        }

    }

    companion object {

        private val CHANNEL_ID = "torlavel_media_playback_channel"

        /**
         * Progress loop period in ms, about 31 updates per second; TEN_SECONDS is the timecode
         * save period in ms.
         */
        private val UPDATE_PERIOD = 32
        private val TEN_SECONDS = 10000
        /**
         * Intent extra keys; startActionPlayback writes them and onStartCommand reads them, so
         * both must use the same names.
         */
        private val EXTRA_MUSIC_URL = "com.torlavel.challenge.phone.player.extra.music"
        private val EXTRA_WORKOUT_URL = "com.torlavel.challenge.phone.player.extra.workout"
        private val EXTRA_BACKGROUND_SESSION = "com.torlavel.challenge.phone.player.extra.session"
        private val EXTRA_WORKOUT_ID = "com.torlavel.challenge.phone.player.extra.workout.id"
        private val EXTRA_WORKOUT_TITLE = "com.torlavel.challenge.phone.player.extra.workout.title"
        private val EXTRA_BACKGROUND_MUSIC = "com.torlavel.challenge.phone.player.extra.background_music_mute"
        private val EXTRA_ORIGIN_IDENTIFIER = "com.torlavel.challenge.phone.player.extra.origin.identifier"
        private val EXTRA_ORIGIN = "com.torlavel.challenge.phone.player.extra.origin"
        private val EXTRA_WORKOUT_IMAGE_URL = "com.torlavel.challenge.phone.player.extra.workout.image.url"
        private val EXTRA_SHOULD_RESUME = "com.torlavel.challenge.phone.player.extra.should.resume"
        /**
         * Sentinel passed to updatePlaybackStateTimecode to mean use the workout player's current
         * position.
         */
        private val USE_PLAYER_CURRENT_POSITION = -1

        /**
         * Starts the music service for audio playback if not already running
         */
        fun startActionPlayback(context: Context, id: String, workoutUrl: String,
                                backgroundMusicUrl: String, workoutImageUrl: String?, backgroundMusicMuted: Boolean,
                                workoutTitle: String, session: WorkoutSession, originLocation: String?,
                                originIdentifier: String?, shouldResume: Boolean) {
            // Packs everything into a STARTFOREGROUND_ACTION intent; the session travels as Gson
            // JSON and is parsed back in onStartCommand.
            val intent = Intent(context, AudioService::class.java)
            intent.putExtra(EXTRA_WORKOUT_URL, workoutUrl)
            intent.putExtra(EXTRA_MUSIC_URL, backgroundMusicUrl)
            intent.putExtra(EXTRA_WORKOUT_ID, id)
            intent.putExtra(EXTRA_WORKOUT_TITLE, workoutTitle)
            intent.putExtra(EXTRA_ORIGIN, originLocation)
            intent.putExtra(EXTRA_ORIGIN_IDENTIFIER, originIdentifier)
            intent.putExtra(EXTRA_WORKOUT_IMAGE_URL, workoutImageUrl)
            // Stored as the muted flag, which onStartCommand turns into DISABLED when true.
            intent.putExtra(EXTRA_BACKGROUND_MUSIC, backgroundMusicMuted)
            intent.putExtra(EXTRA_BACKGROUND_SESSION, Gson().toJson(session))
            intent.putExtra(EXTRA_SHOULD_RESUME, shouldResume)
            intent.action = Constants.getInstance().STARTFOREGROUND_ACTION
            context.startService(intent)
        }
    }


}
