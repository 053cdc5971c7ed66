/*
 * Plays a workout video as an HLS stream, or a preview file as a progressive stream, in an
 * ExoPlayer view, and mirrors its play, pause and position into a MediaSessionCompat. Arguments
 * from newInstance are read in onCreate, which also builds the media session; onActivityCreated
 * then builds the player, prepares the source, builds the cast media info and chooses local or
 * remote playback. From then on, player, load and bandwidth callbacks drive the work: media
 * session updates, workout-session service calls, start and complete events, and
 * quality-of-service events posted on the shared bus. Handler runnables on mMainHandler poll
 * position and time long buffering stalls. Audio focus changes and cast session changes can pause
 * the player.
 */
package com.torlavel.challenge.phone.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.model.VideoQualityOfServiceMessage;
import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.otto.SkynetQualityOfServiceMessageEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.CastUtils;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.otto.MediaInitializedEvent;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PhonePlayerFragment extends Fragment implements ExoPlayer.EventListener, AdaptiveMediaSourceEventListener,
        BandwidthMeter.EventListener, AudioManager.OnAudioFocusChangeListener {

    private final static String TAG = "PhonePlayerFragment";

    /**
     * Argument bundle keys. Both factories write LIVE, ORIGIN and ORIGIN_IDENTIFIER; only the
     * workout factory writes the workout, URL and session id, and only the preview factory writes
     * the preview URL.
     */
    private static final String LIVE_KEY = "live_key";
    private static final String WORKOUT_KEY = "workout_key";
    private static final String WORKOUT_URL_KEY = "workout_url_key";
    private static final String PREVIEW_URL_KEY = "preview_url_key";
    private static final String WORKOUT_SESSION_ID_KEY = "workout_session_id_key";
    private static final String ORIGIN_KEY = "origin_key";
    private static final String ORIGIN_IDENTIFIER_KEY = "origin_identifier_key";
    /**
     * When true, positions go to the media session as 0 or are skipped, metadata duration is -1,
     * buffer and bitrate events carry position -1, and play() first jumps to the default position.
     */
    private boolean mLive;

    /**
     * Milliseconds between media session position refreshes while playing, so about 31 refreshes
     * per second (1000 / 32 = 31.25).
     */
    private static final int UPDATE_PERIOD = 32;
    /**
     * Delay between workout-session timecode reports and completion checks in updateTimecode.
     */
    private static final int TIME_TEN_SECONDS = 10000;
    /**
     * Set once the 88% completion threshold is crossed, so the complete event and the
     * completed-view count fire once per workout; setWorkout clears it.
     */
    private boolean mMarkedAsCompleted = false;
    /**
     * -1 means the duration has not been read yet; the first timecode tick fills it from the
     * player, and setWorkout resets it.
     */
    private int endTimeInSeconds = -1;
    private AudioManager mAudioManager;

    /**
     * REMOTE while a cast session is connected; play() only acts when the location is LOCAL.
     */
    private enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    PlaybackLocation mLocation;
    /**
     * Sentinel for updatePlaybackStateTimecode: any value of -1 or lower makes it read the
     * player's current position.
     */
    private static final int USE_PLAYER_CURRENT_POSITION = -1;

    private Workout mWorkout;
    private String mWorkoutUrl;
    private String mOrigin;
    private String mOriginIdentifier;
    private String mWorkoutSessionId;
    private String mPreviewUrl;
    SimpleExoPlayerView mExoplayerView;
    SimpleExoPlayer mExoplayer;
    MediaSessionCompat mMediaSession;

    /**
     * Start offset in milliseconds; set by setWorkoutStartTime and applied again by seekTo
     * whenever initializeMediaPlayer rebuilds the player.
     */
    private int mStartTime;
    private Runnable mUpdateProgressRunnable;
    private Runnable mUpdateTimecodeRunnable;
    private Runnable mBufferEventRunnable;
    /**
     * Keeps the started event to one per workout, even though the player reaches READY on every
     * resume; setWorkout clears it.
     */
    private boolean mStartEventSent = false;
    /**
     * True while a timecode runnable is pending, so the many READY transitions that call
     * updateTimecode never stack more than one ten-second chain.
     */
    private boolean mIsUpdateTimecodeQueued = false;
    /**
     * Wall-clock milliseconds when prepare was called; the first-frame event reports the time from
     * here to the first READY.
     */
    private long mTimePrepareStarted;
    /**
     * Created when the fragment is constructed; the progress, timecode and buffer runnables run on
     * it, and the bandwidth meter and HLS source deliver their events through it.
     */
    Handler mMainHandler = new Handler();
    MediaSource mVideoSource;
    private DefaultBandwidthMeter mBandwidthMeter;
    /**
     * Set on every position discontinuity; buffering that starts within 1000 ms of it counts as
     * seek buffering and is not timed.
     */
    private long mLastSeekTime;
    /**
     * Previous playback state, compared in the READY branch to detect a buffering-to-ready
     * transition.
     */
    private int mLastState;
    /**
     * -1 until the first downstream format arrives; the first-frame event sends whatever value it
     * holds, so it can report -1.
     */
    private int mLastBitrate = -1;
    /**
     * Allows one first-frame event per fragment instance; setWorkout does not reset it.
     */
    private boolean mFirstReady = true;
    /**
     * Start of the buffering stall being timed, in wall-clock milliseconds; -1 means none is
     * timed.
     */
    private long mBufferStartTime = -1;
    ImageView mCoverImage;
    TextView mOnAirView;

    private SessionManager mCastSessionManager;
    private CastSessionManagerListener mCastSessionManagerListener;
    MediaInfo mSelectedMedia;
    MediaMetadataCompat.Builder mMetadataBuilder;
    PlaybackStateCompat.Builder mStateBuilder;

    /**
     * The workout is stored as a Gson JSON string and rebuilt in onCreate, so the fragment works
     * on an equal but separate Workout object.
     */
    public static PhonePlayerFragment newInstance(Workout workout, String workoutUrl, String workoutSessionId, boolean isLive, String origin, String originIdentifier) {
        PhonePlayerFragment fragment = new PhonePlayerFragment();
        Bundle args = new Bundle();
        {
            Gson gson = new Gson();
            args.putString(WORKOUT_KEY, gson.toJson(workout));
            args.putString(WORKOUT_URL_KEY, workoutUrl);
            args.putString(WORKOUT_SESSION_ID_KEY, workoutSessionId);
            args.putString(ORIGIN_KEY, origin);
            args.putString(ORIGIN_IDENTIFIER_KEY, originIdentifier);
            args.putBoolean(LIVE_KEY, isLive);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the workout unset, so metadata, session service calls, workout events and cast media
     * info are all skipped, since each of them checks mWorkout for null first.
     */
    public static PhonePlayerFragment newInstance(String previewUrl, boolean isLive, String origin, String originIdentifier) {
        PhonePlayerFragment fragment = new PhonePlayerFragment();
        Bundle args = new Bundle();
        {
            args.putString(PREVIEW_URL_KEY, previewUrl);
            args.putBoolean(LIVE_KEY, isLive);
            args.putString(ORIGIN_KEY, origin);
            args.putString(ORIGIN_IDENTIFIER_KEY, originIdentifier);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only keys that are present are read, so absent ones leave their fields null; a null workout
     * URL with a preview URL selects preview playback. A missing live key reads as false. The
     * media session is built here, before any player exists, so its first metadata has duration
     * -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey(ORIGIN_KEY)) {
                mOrigin = getArguments().getString(ORIGIN_KEY);
            }
            if (getArguments().containsKey(ORIGIN_IDENTIFIER_KEY)) {
                mOriginIdentifier = getArguments().getString(ORIGIN_IDENTIFIER_KEY);
            }
            if (getArguments().containsKey(WORKOUT_KEY)) {
                Gson gson = new Gson();
                mWorkout = gson.fromJson(getArguments().getString(WORKOUT_KEY), Workout.class);
            }
            if (getArguments().containsKey(WORKOUT_URL_KEY)) {
                mWorkoutUrl = getArguments().getString(WORKOUT_URL_KEY);
            }
            if (getArguments().containsKey(WORKOUT_SESSION_ID_KEY)) {
                mWorkoutSessionId = getArguments().getString(WORKOUT_SESSION_ID_KEY);
            }
            if (getArguments().containsKey(PREVIEW_URL_KEY)) {
                mPreviewUrl = getArguments().getString(PREVIEW_URL_KEY);
            }
            mLive = getArguments().getBoolean(LIVE_KEY);
        }
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        initializeMediaSession();
    }

    /**
     * Inflates the player layout and keeps the player view, live badge and cover image; later
     * lifecycle methods use these views without null checks, except set365NotReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tv_player, container, false);

        mExoplayerView = (SimpleExoPlayerView) rootView.findViewById(R.id.tv_player_simple_exoplayer_view);
        mOnAirView = (TextView) rootView.findViewById(R.id.player_live_tv);
        mCoverImage = (ImageView) rootView.findViewById(R.id.player_cover_image);

        return rootView;
    }

    /**
     * Order matters: the player is built before the cast media info, and the cast session manager
     * must be set before updatePlaybackLocation reads it. A missing workout is logged and its
     * cover image is not loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built-in controls are hidden; play, pause and seek arrive through the media session
        // callbacks.
        mExoplayerView.setUseController(false);
        mExoplayerView.getSubtitleView().setVisibility(View.GONE);

        if (mWorkout != null) {
            Glide.with(getActivity()).load(mWorkout.getImages().get(Workout.Companion.getCOVER_IMAGE())).into(mCoverImage);
        } else {
            FirebaseCrash.log("Workout is null: " + (getActivity() != null ? getActivity().getClass().getSimpleName() : "Unknown"));
        }

        mExoplayerView.setUseArtwork(true);
        initializeMediaPlayer();
        initializeChromeCastMedia();
        mCastSessionManager = CastContext.getSharedInstance(getActivity()).getSessionManager();
        mCastSessionManagerListener = new CastSessionManagerListener();
        updatePlaybackLocation();
    }

    /**
     * Bus registration and the cast listener are paired with onStop, so bus events and cast
     * session changes are handled only between start and stop. The live badge is refreshed from
     * mLive on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
        if (mCastSessionManager != null) {
            mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        }
        if (mLive) {
            mOnAirView.setVisibility(View.VISIBLE);
        } else {
            mOnAirView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested on every resume and given up on pause or on a permanent loss.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Pauses without releasing, so the same player and prepared source continue after the next
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mExoplayer != null) {
            mExoplayer.setPlayWhenReady(false);
        }
        BusProvider.getInstance().unregister(this);
        if (mCastSessionManager != null) {
            mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        }
    }

    /**
     * Runnables are removed before release, so no queued progress, timecode or buffer callback
     * runs against a released player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeRunnables();
        if (mExoplayer != null) {
            mExoplayer.release();
        }
        if (mMediaSession != null)
            mMediaSession.release();
    }

    /**
     * Each runnable is created lazily, so any of them may still be null here.
     */
    private void removeRunnables() {
        if (mMainHandler != null) {
            if (mUpdateProgressRunnable != null) {
                mMainHandler.removeCallbacks(mUpdateProgressRunnable);
            }
            if (mUpdateTimecodeRunnable != null) {
                mMainHandler.removeCallbacks(mUpdateTimecodeRunnable);
            }
            if (mBufferEventRunnable != null) {
                mMainHandler.removeCallbacks(mBufferEventRunnable);
            }
        }
    }

    /**
     * The callback passes play and pause to the fragment's play() and pause(), and seeks straight
     * to the player; the other overrides only call super. The state builder is created once and
     * reused, so later setState calls change the same builder. The session starts STOPPED with an
     * unknown position.
     */
    private void initializeMediaSession() {
        mMediaSession = new MediaSessionCompat(getActivity(), "com.torlavel.challenge." + PhonePlayerFragment.class.getSimpleName());
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPrepare() {
                super.onPrepare();

            }

            @Override
            public void onPrepareFromMediaId(String mediaId, Bundle extras) {
                super.onPrepareFromMediaId(mediaId, extras);
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }

            @Override
            public void onPrepareFromUri(Uri uri, Bundle extras) {
                super.onPrepareFromUri(uri, extras);
            }

            @Override
            public void onPlay() {
                super.onPlay();
                play();
            }

            @Override
            public void onPause() {
                super.onPause();
                pause();
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
            }

            @Override
            public void onRewind() {
                super.onRewind();
            }

            @Override
            public void onStop() {
                super.onStop();
            }

            // The position is in milliseconds and goes to the player before the default handling.
            @Override
            public void onSeekTo(long pos) {
                mExoplayer.seekTo(pos);
                super.onSeekTo(pos);
            }
        });
        if (mStateBuilder == null) {
            mStateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_REWIND |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_SEEK_TO)
                    .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        }
        PlaybackStateCompat state = mStateBuilder.build();
        mMediaSession.setPlaybackState(state);
        setMetadata();
    }

    /**
     * The bandwidth meter feeds adaptive track selection and reports to this fragment on the main
     * handler. Any earlier player is detached and released first, so setWorkout can call this
     * again to swap content. The seek to mStartTime happens before prepare, so playback begins at
     * the requested offset.
     */
    private void initializeMediaPlayer() {
        mBandwidthMeter = new DefaultBandwidthMeter(mMainHandler, this);
        AdaptiveTrackSelection.Factory selectionFactory = new AdaptiveTrackSelection.Factory(mBandwidthMeter);
        DefaultTrackSelector selector = new DefaultTrackSelector(selectionFactory);
        DefaultLoadControl control = new DefaultLoadControl();

        if (mExoplayer != null) {
            mExoplayer.removeListener(this);
            mExoplayer.release();
            mExoplayer = null;
        }
        // If the fragment is not added, visible and attached to an activity, no player is created
        // and mExoplayer stays null.
        if (isAdded() && isVisible() && getActivity() != null) {
            mExoplayer = ExoPlayerFactory.newSimpleInstance(getActivity(), selector, control);
            mExoplayer.addListener(this);
            mExoplayer.seekTo(mStartTime);
            mExoplayerView.setPlayer(mExoplayer);
            prepareSource();
        }
    }

    /**
     * The workout URL wins over the preview URL. The HLS source reports loads and formats to this
     * fragment, which drives metadata refresh and bitrate events; the extractor source gets no
     * listener, so previews raise neither.
     */
    private void prepareSource() {
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(getActivity(), "Daily Burn"), mBandwidthMeter);
        if (mWorkoutUrl != null && !TextUtils.isEmpty(mWorkoutUrl)) {
            dataSourceFactory.setDefaultRequestProperty("If-Modified-Since", "");
            mVideoSource = new HlsMediaSource(Uri.parse(mWorkoutUrl), dataSourceFactory, mMainHandler, this);
        } else if (mPreviewUrl != null && !TextUtils.isEmpty(mPreviewUrl)) {
            DefaultExtractorsFactory factory = new DefaultExtractorsFactory();
            mVideoSource = new ExtractorMediaSource(Uri.parse(mPreviewUrl), dataSourceFactory, factory, null, null);
        }
        // Taken just before prepare, so first-frame latency covers loading and buffering.
        mTimePrepareStarted = new Date().getTime();
        mExoplayer.prepare(mVideoSource);

    }

    /**
     * Runs only when a workout is set. Duration comes from the player for on-demand content and is
     * -1 for live or when no player exists yet. It is called on every READY and every completed
     * load, so the duration appears once the player knows it.
     */
    private void setMetadata() {
        if (mMediaSession != null && mWorkout != null) {
            if (mMetadataBuilder == null) {
                mMetadataBuilder = new MediaMetadataCompat.Builder();

            }

            mMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mWorkout.getId());
            mMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mWorkout.getTitle());
            mMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mWorkout.getTitle());
            mMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, mWorkout.getDescription());
            mMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, mWorkout.getImages().get(Workout.Companion.getCOVER_IMAGE_SMALL()));
            if (mExoplayer != null && !mLive) {
                mMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mExoplayer.getDuration());
            } else {
                mMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
            }
            mMediaSession.setMetadata(mMetadataBuilder.build());
        }
    }

    /**
     * Skipped for live content. The state is PLAYING only when play is requested and the player is
     * READY; buffering while play is requested is reported as PAUSED at speed 0.
     */
    private void updatePlaybackStateTimecode(int timecode) {
        if (mMediaSession != null && !mLive) {
            if (timecode <= -1) {
                timecode = (int) mExoplayer.getCurrentPosition();
            }
            if (mExoplayer.getPlayWhenReady() && mExoplayer.getPlaybackState() == ExoPlayer.STATE_READY) {
                mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, timecode, 1f);
            } else {
                mStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, timecode, 0f);
            }
            mStateBuilder.setBufferedPosition(mExoplayer.getBufferedPosition());
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }

    /**
     * A self-reposting loop every 32 ms. removeCallbacks before postDelayed keeps at most one copy
     * queued, even when called on every state change. The loop ends when stopUpdateProcess removes
     * it or when the player is null at run time.
     */
    private void updateProgress() {
        if (mUpdateProgressRunnable == null) {
            mUpdateProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mExoplayer != null) {
                        updatePlaybackStateTimecode(USE_PLAYER_CURRENT_POSITION);
                        updateProgress();
                    }
                }
            };
        }
        mMainHandler.removeCallbacks(mUpdateProgressRunnable);
        mMainHandler.postDelayed(mUpdateProgressRunnable, UPDATE_PERIOD);
    }

    /**
     * Every ten seconds, while play is requested, it reports the position in whole seconds to the
     * workout session service, then checks completion. Example: a 2700 s workout crosses 0.88 at
     * 2376 s, so the first tick after that posts the complete event. The runnable clears the
     * queued flag and calls this method again, so the chain continues; the flag stops duplicate
     * chains.
     */
    private void updateTimecode() {
        if (mUpdateTimecodeRunnable == null && mWorkout != null) {
            mUpdateTimecodeRunnable = new Runnable() {
                @Override
                public void run() {

                    mIsUpdateTimecodeQueued = false;
                    if (mExoplayer != null) {
                        if (endTimeInSeconds < 0) {
                            endTimeInSeconds = (int) (mExoplayer.getDuration() / 1000);
                        }
                        long timecodeInSeconds = mExoplayer.getCurrentPosition() / 1000;

                        if (mExoplayer.getPlayWhenReady()) {
                            BaseUIUtils.INSTANCE.updateWorkoutSessionTimecodeService(getActivity(), mWorkoutSessionId, (int) timecodeInSeconds);
                        }
                        if (!mMarkedAsCompleted && timecodeInSeconds / (double) endTimeInSeconds > .88) {
                            mMarkedAsCompleted = true;
                            Log.e(TAG, "onProgressChanged: marked as complete");
                            BusProvider.getInstance().post(new SendTorlavelEvent(new TorlaVelEvent(TorlaVelEvent.Type.WORKOUT_COMPLETE_ORIGIN.getType(), buildStartStopEventParams()), null));
                            Utils.INSTANCE.increaseCompletedVideoViews(Utils.INSTANCE.getSharedPreferences(getActivity()));
                        }

                        updateTimecode();
                    }
                }
            };
        }
        if (!mIsUpdateTimecodeQueued) {
            mIsUpdateTimecodeQueued = true;
            mMainHandler.postDelayed(mUpdateTimecodeRunnable, TIME_TEN_SECONDS);
        }
    }

    /**
     * Shared parameters for the started and complete events; a missing origin or identifier is
     * sent as "Unknown", while the session id is sent as it is.
     */
    private HashMap<String, String> buildStartStopEventParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("network", Utils.INSTANCE.getNetworkStatus(getActivity()));
        params.put("media_type", "video");
        params.put("device_type", Utils.INSTANCE.getXDeviceType(getActivity()));
        params.put("workout_session_id", mWorkoutSessionId);
        params.put("source", mOrigin != null ? mOrigin : "Unknown");
        params.put("identifier", mOriginIdentifier != null ? mOriginIdentifier : "Unknown");
        return params;
    }

    /**
     * Acts only during LOCAL playback. For live content it first jumps to the default position, so
     * resuming joins the live stream instead of the paused point.
     */
    private void play() {
        if (mLocation == PlaybackLocation.LOCAL) {
            if (mLive && mExoplayer != null) {
                mExoplayer.seekToDefaultPosition();
            }
            if (mExoplayer != null) {
                mExoplayer.setPlayWhenReady(true);
            }
        }
    }

    private void pause() {
        if (mExoplayer != null) {
            mExoplayer.setPlayWhenReady(false);
        }
    }

    /**
     * Stops only the media session progress loop; the timecode chain and buffer timeout keep their
     * own schedules.
     */
    private void stopUpdateProcess() {
        mMainHandler.removeCallbacks(mUpdateProgressRunnable);
    }

    /**
     * The media session is updated first from playWhenReady, then the switch handles the new
     * state; mLastState is written last, so the READY branch still sees the previous state.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        long position;
        if (mLive) {
            position = 0;
        } else {
            position = mExoplayer.getCurrentPosition();
        }
        if (playWhenReady) {
            updateProgress();
            mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                    position, 1);
        } else {
            mStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                    position, 0);
            stopUpdateProcess();
        }
        mMediaSession.setPlaybackState(mStateBuilder.build());

        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                // Buffering more than 1000 ms after the last discontinuity is timed as a stall;
                // earlier buffering is treated as caused by the seek.
                if (new Date().getTime() - mLastSeekTime > 1000) {
                    mBufferStartTime = new Date().getTime();
                    startBufferMessageTimeout();//if the buffer has lasted this long, then its not from seeking, its an issue
                } else {
                    mBufferStartTime = -1;
                }
                break;
            case ExoPlayer.STATE_READY:
                updateTimecode();
                setMetadata();
                // The cover hides only when playback will actually run, so a READY while paused
                // keeps it.
                if (mExoplayer.getPlayWhenReady()) {
                    mCoverImage.setVisibility(View.GONE);
                }
                mMediaSession.setActive(true);
                // Posted on every READY, so subscribers get the session token each time the player
                // becomes ready.
                BusProvider.getInstance().post(new MediaInitializedEvent(mMediaSession.getSessionToken()));
                if (mWorkout != null) {
                    // A play action goes with the position when play is requested, otherwise a
                    // stop action, both in whole seconds; for example 125400 ms is sent as 125.
                    if (playWhenReady) {
                        if (!mStartEventSent) {
                            mStartEventSent = true;
                            BusProvider.getInstance().post(new SendTorlavelEvent(new TorlaVelEvent(TorlaVelEvent.Type.WORKOUT_STARTED_ORIGIN.getType(), buildStartStopEventParams()), null));
                        }
                        BaseUIUtils.INSTANCE.sendWorkoutSessionPlayActionService(getActivity(), mWorkoutSessionId, (int) mExoplayer.getCurrentPosition() / 1000);
                    } else {
                        BaseUIUtils.INSTANCE.stopWorkoutSessionService(getActivity(), mWorkoutSessionId, (int) mExoplayer.getCurrentPosition() / 1000);
                    }
                }

                // Latency is now minus mTimePrepareStarted, e.g. 1830 ms when the first READY
                // comes 1.83 s after prepare.
                if (mFirstReady) {
                    if (mWorkout != null) {
                        BusProvider.getInstance().post(new SkynetQualityOfServiceMessageEvent(VideoQualityOfServiceMessage.Action.FirstFrame.toString(), new Date().getTime() / 1000, Utils.INSTANCE.getXDeviceType(getActivity()), mWorkout.getId(), VideoQualityOfServiceMessage.buildFirstFrameProperties(!StringUtils.isEmpty(mWorkoutSessionId) ? mWorkoutSessionId : "Unknown", (int) (new Date().getTime() - mTimePrepareStarted), mLastBitrate)));
                    }
                    mFirstReady = false;
                }
                // A stall longer than 250 ms that ends in READY cancels the pending ten-second
                // timeout and sends one buffer event with its length; e.g. buffering from t to
                // t+600 ms reports 600. Shorter or untimed stalls only clear mBufferStartTime.
                if (mLastState == (ExoPlayer.STATE_BUFFERING) && mBufferStartTime != -1 && new Date().getTime() - mBufferStartTime > 250) {
                    if (mMainHandler != null) {
                        mMainHandler.removeCallbacks(mBufferEventRunnable);
                    }
                    sendBufferMessage();
                } else {
                    mBufferStartTime = -1;
                }
                break;
            // On ENDED, stop is sent before complete, both with the final position in seconds, and
            // the session goes inactive.
            case ExoPlayer.STATE_ENDED:
                if (mWorkout != null) {
                    BaseUIUtils.INSTANCE.stopWorkoutSessionService(getActivity(), mWorkoutSessionId, (int) mExoplayer.getCurrentPosition() / 1000);
                    BaseUIUtils.INSTANCE.completeWorkoutSessionService(getActivity(), mWorkoutSessionId, (int) mExoplayer.getCurrentPosition() / 1000);
                }
                mMediaSession.setActive(false);
                break;
            case ExoPlayer.STATE_IDLE:
                break;
        }

        mLastState = playbackState;

    }

    /**
     * If a stall is still timed ten seconds later, it sends a buffer event for that span, restarts
     * timing from now and re-arms itself, so a long stall reports once per ten seconds. Clearing
     * mBufferStartTime to -1 in the READY branch ends the chain.
     */
    private void startBufferMessageTimeout() {
        if (mBufferEventRunnable == null) {
            mBufferEventRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mBufferStartTime > 0) {
                        sendBufferMessage();
                        mBufferStartTime = new Date().getTime();
                        startBufferMessageTimeout();
                    }
                }
            };
        }
        mMainHandler.removeCallbacks(mBufferEventRunnable);
        mMainHandler.postDelayed(mBufferEventRunnable, 10000);
    }

    /**
     * The duration is now minus mBufferStartTime, so the caller must have set the start first; the
     * position is in seconds, or -1 for live.
     */
    private void sendBufferMessage() {
        if (mWorkout != null) {
            BusProvider.getInstance().post(new SkynetQualityOfServiceMessageEvent(VideoQualityOfServiceMessage.Action.BufferEvent.toString(), new Date().getTime() / 1000, Utils.INSTANCE.getXDeviceType(getActivity()), mWorkout.getId(), VideoQualityOfServiceMessage.buildBufferProperties(!StringUtils.isEmpty(mWorkoutSessionId) ? mWorkoutSessionId : "Unknown", (int) (new Date().getTime() - mBufferStartTime), !mLive ? mExoplayer.getCurrentPosition() / 1000 : -1)));
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    /**
     * The error is logged and a toast shown in every case. When the player fell behind the live
     * window, the same source is prepared again to rejoin; any other error finishes the host
     * activity.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "player error", error);
        Crashlytics.logException(error);
        Toast.makeText(getActivity(), "Something went wrong. Retry again later.", Toast.LENGTH_LONG).show();

        if (error.getCause() instanceof BehindLiveWindowException) {

            mExoplayer.prepare(mVideoSource);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Recorded for every discontinuity, seeks included, for the buffering check in
     * onPlayerStateChanged.
     */
    @Override
    public void onPositionDiscontinuity() {
        mLastSeekTime = new Date().getTime();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {

    }

    /**
     * Refreshes metadata after each HLS load, so the session's duration follows the player once it
     * is known.
     */
    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        setMetadata();
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {

    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

    }

    /**
     * The first format only records its bitrate. Any later format with a different bitrate posts a
     * switch event with the old and new values, e.g. 800000 to 1500000, and then becomes the new
     * baseline.
     */
    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        if (mLastBitrate == -1) {
            mLastBitrate = trackFormat.bitrate;
        }
        if (trackFormat.bitrate != mLastBitrate) {
            Log.d(TAG, "Bitrate Changed:  old: " + mLastBitrate + " new: " + trackFormat.bitrate);
            if (mWorkout != null) {
                BusProvider.getInstance().post(new SkynetQualityOfServiceMessageEvent(VideoQualityOfServiceMessage.Action.BitrateSwitch.toString(), (new Date().getTime()) / 1000, Utils.INSTANCE.getXDeviceType(getActivity()), mWorkout.getId(), VideoQualityOfServiceMessage.buildBitrateSwitchProperties(!StringUtils.isEmpty(mWorkoutSessionId) ? mWorkoutSessionId : "Unknown", !mLive ? (int) mExoplayer.getCurrentPosition() / 1000 : -1, mLastBitrate, trackFormat.bitrate)));
            }
            mLastBitrate = trackFormat.bitrate;

        }
    }

    /**
     * A permanent loss gives up focus and then pauses; transient and duck losses only pause.
     * Regaining focus does nothing, so playback does not resume by itself.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mAudioManager.abandonAudioFocus(this);
                //no break
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                pause();
                break;
        }
    }

    /**
     * Rebuilds only when no workout or URL is held, or the id differs, or the URL differs ignoring
     * case. Per-workout flags reset first so the new player sends its own start and complete
     * events; mFirstReady and mLastBitrate keep their values.
     */
    public void setWorkout(Workout workout, String workoutUrl) {
        if (mWorkout == null || mWorkoutUrl == null || !mWorkout.getId().equals(workout.getId()) || !mWorkoutUrl.equalsIgnoreCase(workoutUrl)) {
            mWorkout = workout;
            mWorkoutUrl = workoutUrl;
            endTimeInSeconds = -1;
            mMarkedAsCompleted = false;
            mStartEventSent = false;
            initializeMediaPlayer();
        }
    }

    /**
     * Affects only events and service calls made after this call.
     */
    public void setWorkoutSessionId(String workoutSessionId) {
        mWorkoutSessionId = workoutSessionId;
    }

    /**
     * Seeks forward only: at 30 s, a start of 90 seeks to 90000 ms; at 120 s, the call is ignored.
     * The comparison uses long arithmetic, and the value stays in mStartTime for later player
     * rebuilds.
     */
    public void setWorkoutStartTime(int timeInSeconds) {
        if (mExoplayer != null && mExoplayer.getCurrentPosition() < timeInSeconds * 1000L) {
            mStartTime = timeInSeconds * 1000;
            mExoplayer.seekTo(mStartTime);
        }
    }

    //============================================================================
    // CAST STUFF HERE
    //============================================================================
    private class CastSessionManagerListener implements SessionManagerListener<CastSession> {

        /**
         * Only session start and session end change the playback location; the other session
         * callbacks do nothing.
         */
        @Override
        public void onSessionEnded(CastSession session, int error) {
            updatePlaybackLocation();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {

        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            updatePlaybackLocation();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionStarting(CastSession session) {

        }

        @Override
        public void onSessionEnding(CastSession session) {

        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {

        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {

        }
    }

    /**
     * The local player is paused on every location change. Back on LOCAL, the cover hides and, if
     * the stored cast URL matches the workout URL ignoring case, playback seeks to the stored cast
     * position; on REMOTE the cover shows.
     */
    private void updatePlaybackLocation() {
        if (CastUtils.isConnected(mCastSessionManager)) {
            mLocation = PlaybackLocation.REMOTE;
        } else {
            mLocation = PlaybackLocation.LOCAL;
        }
        if (mExoplayer != null) {
            mExoplayer.setPlayWhenReady(false);
        }

        if (mLocation == PlaybackLocation.LOCAL) {
            mCoverImage.setVisibility(View.GONE);
            String lastUrl = CastUtils.getChromecastLastUrl(PreferenceManager.getDefaultSharedPreferences(getContext()));
            if (mWorkoutUrl != null && mWorkoutUrl.equalsIgnoreCase(lastUrl) && mExoplayer != null) {
                mExoplayer.seekTo(CastUtils.getChromecastLastPosition(PreferenceManager.getDefaultSharedPreferences(getContext())));
            }
        } else {
            mCoverImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null checks let this run before the views or the player exist; it pauses, shows the cover
     * and hides the live badge.
     */
    public void set365NotReady() {
        if (mExoplayer != null) {
            mExoplayer.setPlayWhenReady(false);
        }
        if (mCoverImage != null) {
            mCoverImage.setVisibility(View.VISIBLE);
        }
        if (mOnAirView != null) {
            mOnAirView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds cast media info from the workout, the track title when present or the fixed fallback,
     * the cover image for both image slots, an empty JSON object and the current user's name.
     */
    private void initializeChromeCastMedia() {
        // preview playback has no workout to cast
        if (mWorkout == null) {
            return;
        }
        Track track = Utils.INSTANCE.getTrackForWorkoutByWorkoutCode(getActivity(), mWorkout.getCode());
        mSelectedMedia = CastUtils.buildMediaInfo(
                mWorkout.getTitle(),
                track != null && !TextUtils.isEmpty(track.getTitle()) ? track.getTitle() : "365",
                mWorkout.getShortDescription(),
                mWorkoutUrl,
                mWorkout.getImages().get(Workout.Companion.getCOVER_IMAGE()),
                mWorkout.getImages().get(Workout.Companion.getCOVER_IMAGE()),
                mWorkout.getDuration(), new JSONObject(),
                Utils.INSTANCE.getUser(getActivity()).getUsername(),
                false);
    }
}
