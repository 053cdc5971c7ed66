/*
 * Drives the on-screen control bar for one workout video: seek bar, play/pause button, elapsed and
 * total time text, and a full-screen toggle. Local playback is read from and sent to a media
 * session whose token arrives through a bus event; once a MediaControllerCompat exists, its
 * callbacks refresh the seek bar, the play/pause icon and whether the controls show. While a Cast
 * session is connected or connecting, the location becomes REMOTE, and a remote media client
 * listener picks the controls to show from whether the receiver is playing this workout. Bus,
 * media controller and Cast listeners are added in onStart and removed in onStop. The full-screen
 * button forces an orientation, and a sensor listener releases that lock once the device is
 * physically turned to match.
 */
package com.torlavel.challenge.phone.player;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.ShouldBeFullscreenEvent;
import com.torlavel.challenge.common.utils.CastUtils;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.otto.MediaInitializedEvent;
import com.torlavel.challenge.phone.otto.SetUpRemoteMediaEvent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonePlaybackControlsFragment extends Fragment {
    private static final String WORKOUT_KEY = "workout_key";
    /**
     * The three values below are the modes that setControllerVisibility understands; any other
     * value changes nothing.
     */
    private final int CHROMECAST_PLAYING_CONTROLLER_VISIBILITY = 0;
    private final int WORKOUT_CONTROLLER_VISIBILITY = 1;
    private final int CHROMECAST_NOT_PLAYING_CONTROLLER_VISIBILITY = 2;
    /**
     * Degrees either side of a target angle that still count as matching it, so with 10 the
     * readings 80 through 100 match 90.
     */
    final int DEGREE_THRESHOLD = 10;
    /**
     * Milliseconds after the last tap before the controls wrapper is hidden again.
     */
    final int HIDE_CONTROLS_TIME = 5000;
    boolean mFullScreenTablet;
    /**
     * Decides where play/pause acts: LOCAL goes through the media session's transport controls,
     * REMOTE through the Cast session.
     */
    PlaybackLocation mLocation = PlaybackLocation.LOCAL;
    private SeekBar mSeekbar;
    private ImageView mPlayPause;
    private TextView mCurrentTimeTv;
    private TextView mDurationTv;
    /**
     * Last playback state that onStateChanged saw; -1000 matches no PlaybackStateCompat state, so
     * the first real state always counts as a change.
     */
    private int mLastState = -1000;
    /**
     * True from the start to the end of a seek bar drag; while set, updateSeekbar does not move
     * the thumb.
     */
    private boolean mIsTracking;
    private MediaControllerCompat.Callback mMediaControllerCallback;
    private MediaControllerCompat mMediaController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private MediaMetadataCompat mMetadata;
    /**
     * Session token from MediaInitializedEvent; the media controller can only be built once it is
     * set.
     */
    MediaSessionCompat.Token mToken;
    /**
     * Set by toggleFullScreen when it forces portrait or landscape, and cleared by the orientation
     * listener once the device is turned to match.
     */
    private boolean mLockedPort = false;
    private boolean mLockedLand = false;
    private Workout mWorkout;


    //Chromecast
    private CastContext mCastContext;
    private CastSessionManagerListener mCastSessionManagerListener;
    private SessionManager mCastSessionManager;
    private MyRemoteMediaClientListener myRemoteMediaClientListener;
    private RemoteMediaClient mRemoteMediaClient;

    private View mSeekBarHolder;
    private ImageButton mFullScreenBtn;
    private View mPlaybackControlsBaseView;
    private View mPlaybackControlsWrapper;
    /**
     * Created with the fragment, so the hide runnable posted on it runs on that same thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Hides the controls wrapper, and the action bar too in landscape; tickle posts it after
     * HIDE_CONTROLS_TIME.
     */
    private Runnable mHideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            updateControllersVisibility(false);
        }
    };
    /**
     * Null until setUpOrientationListener runs; onStart enables it again only while a lock is
     * pending.
     */
    private OrientationEventListener mOrientationListener;

    /**
     * The workout goes into the arguments as a Gson JSON string so it survives re-creation of the
     * fragment; onActivityCreated reads it back.
     */
    public static PhonePlaybackControlsFragment newInstance(Workout workout) {
        PhonePlaybackControlsFragment phonePlaybackControlsFragment = new PhonePlaybackControlsFragment();
        Bundle args = new Bundle();
        args.putString(WORKOUT_KEY, new Gson().toJson(workout));
        phonePlaybackControlsFragment.setArguments(args);
        return phonePlaybackControlsFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets vector drawables such as the full-screen icons load from resources on older
        // platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are kept in fields so that media and Cast callbacks can update them later.
        final View rootView = inflater.inflate(R.layout.fragment_phone_playback_controls, container, false);
        mSeekbar = ((SeekBar) rootView.findViewById(R.id.playback_controls_seek_bar));
        mPlayPause = ((ImageView) rootView.findViewById(R.id.play_pause_button));
        mCurrentTimeTv = ((TextView) rootView.findViewById(R.id.startText));
        mDurationTv = ((TextView) rootView.findViewById(R.id.endText));
        mSeekBarHolder = rootView.findViewById(R.id.phone_playback_controls_seek_holder);
        mFullScreenBtn = ((ImageButton) rootView.findViewById(R.id.fullScreen_icon));
        mPlaybackControlsWrapper = rootView.findViewById(R.id.playback_controls_wrapper);
        mPlaybackControlsBaseView = rootView.findViewById(R.id.playback_controls_base_view);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments or no workout key, mWorkout stays null.
        if (getArguments() != null) {
            if (getArguments().containsKey(WORKOUT_KEY)) {
                mWorkout = new Gson().fromJson(getArguments().getString(WORKOUT_KEY), Workout.class);
            }
        }
        // The token may have come in before this point; if not, mediaInitialized builds the
        // controller when the event arrives.
        if (mToken != null) {
            initializeMediaController();
        }
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                // Taps do nothing until a controller and a playback state exist; taps while
                // stopped or buffering are also ignored.
                if (mMediaController != null && mMediaController.getPlaybackState() != null) {
                    int currentPlayBackState = mMediaController.getPlaybackState().getState();
                    switch (currentPlayBackState) {
                        case PlaybackStateCompat.STATE_STOPPED:
                            break;
                        case PlaybackStateCompat.STATE_BUFFERING:
                            break;
                        case PlaybackStateCompat.STATE_PAUSED:
                            // Paused and local resumes the media session; paused and remote
                            // instead posts SetUpRemoteMediaEvent with the workout and the seek
                            // bar progress in milliseconds (0 without a seek bar) for a subscriber
                            // to load on the receiver.
                            if (mLocation == PlaybackLocation.LOCAL) {
                                mTransportControls.play();
                            } else {
                                BusProvider.getInstance().post(new SetUpRemoteMediaEvent(mWorkout, mSeekbar != null ? mSeekbar.getProgress() : 0));
                            }
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            pause();
                            break;
                    }
                }
            }
        });
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek goes to the local media session, in the same milliseconds used for the
                // seek bar's max.
                if (mTransportControls != null) {
                    mTransportControls.seekTo(seekBar.getProgress());
                    mIsTracking = false;
                    // An orientation-unlock listener with no lock pending is stopped and dropped
                    // when a seek ends.
                    if (mOrientationListener != null && !mLockedPort && !mLockedLand) {
                        mOrientationListener.disable();
                        mOrientationListener = null;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsTracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for user drags and for setProgress calls from updateSeekbar alike; i is a
                // position in milliseconds.
                mCurrentTimeTv.setText(Utils.INSTANCE.formatMillis(i));
            }
        });
        mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
        // Tapping the area behind the controls shows them and restarts the hide timer.
        mPlaybackControlsBaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tickle();
            }
        });
        if ("play".equals("play")) {
            // A session that is connected or still connecting counts as remote, so controls switch
            // before the connection finishes.
            mCastContext = CastContext.getSharedInstance(getActivity());
            mCastSessionManager = CastContext.getSharedInstance(getActivity()).getSessionManager();
            mCastSessionManagerListener = new CastSessionManagerListener();
            myRemoteMediaClientListener = new MyRemoteMediaClientListener();
            if (mCastSessionManager != null && mCastSessionManager.getCurrentSession() != null && (mCastSessionManager.getCurrentSession().isConnected() || mCastSessionManager.getCurrentSession().isConnecting())) {
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            } else {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means mediaInitialized only runs while the
        // fragment is started.
        BusProvider.getInstance().register(this);
        if (mMediaController != null) {
            // Restores the callback removed in onStop; on the first start the controller is
            // usually still null and initializeMediaController registers it instead.
            mMediaController.registerCallback(mMediaControllerCallback);
        }
        if (mCastSessionManager != null) {
            mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        }
        // Attaches the remote media client listener if a Cast session is connected.
        addReceiverListenerToCC();
        // The listener is only re-enabled while a forced orientation still waits to be released.
        if (mOrientationListener != null && (mLockedPort || mLockedLand)) {
            mOrientationListener.enable();
        }
        // Checked again on each start because a Cast session may have started or ended while the
        // fragment was stopped.
        if ("play".equals("play")) {
            if (mCastSessionManager != null && mCastSessionManager.getCurrentSession() != null && (mCastSessionManager.getCurrentSession().isConnected() || mCastSessionManager.getCurrentSession().isConnecting())) {
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            } else {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
        }
        // Drops a pending hide so it cannot touch the views after stop.
        mHandler.removeCallbacks(mHideControlsRunnable);
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        BusProvider.getInstance().unregister(this);
        if (mCastSessionManager != null) {
            mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        }
        removeReceiverListenerToCC();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called when the activity handles rotation itself, so the full-screen state is applied
        // here instead of on re-creation.
        setCorrectFullScreenState();
    }

    /**
     * Builds the controller only once; later calls with a controller present change nothing. If
     * the constructor throws, the controller stays null and the next call tries again. The first
     * metadata is read here so that updateProgress has a value.
     */
    private void initializeMediaController() {
        try {
            if (mMediaController == null) {
                mMediaController = new MediaControllerCompat(getActivity(), mToken);
                mMetadata = mMediaController.getMetadata();
                mTransportControls = mMediaController.getTransportControls();

                mMediaControllerCallback = createMediaControllerCallback();
                mMediaController.registerCallback(mMediaControllerCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public MediaControllerCompat.Callback createMediaControllerCallback() {
        return new MediaControllerCallback();
    }

    /**
     * Called from MediaControllerCallback when the session's metadata changes.
     */
    protected void onMetadataChanged() {
        if (mMediaController != null) {
            updateProgress();
        }
    }

    /**
     * Fetches fresh metadata; with none, the seek bar is left as it was. In LOCAL mode the full
     * controls come back once a duration above zero is known, such as after the seek bar was
     * hidden during remote playback.
     */
    private void updateProgress() {
        mMetadata = mMediaController.getMetadata();
        if (mMetadata != null) {
            final int currentPosition = getCurrentPosition();
            final int bufferPosition = getBufferPosition();
            final int duration = getDuration();
            updateSeekbar(currentPosition, bufferPosition, duration);

            if (mSeekBarHolder.getVisibility() != View.VISIBLE && getDuration() > 0 && mLocation == PlaybackLocation.LOCAL) {
                setControllerVisibility(WORKOUT_CONTROLLER_VISIBILITY);
            }
        }
    }

    private void updateSeekbar(int currentPosition, int bufferPosition, int duration) {
        // While the user drags, the thumb and the time text follow the finger, not playback.
        // onProgressChanged writes the dragged time. Max is set first, so that the progress is
        // not clamped to the old max.
        mSeekbar.setMax(duration);
        // While the user drags, the thumb and time text stay with the finger.
        if (!mIsTracking) {
            mSeekbar.setProgress(currentPosition);
            mCurrentTimeTv.setText(Utils.INSTANCE.formatMillis(currentPosition));
        }
        mSeekbar.setSecondaryProgress(bufferPosition);
        mDurationTv.setText(Utils.INSTANCE.formatMillis(duration));
    }

    /**
     * PlaybackStateCompat reports the position stored at its last update, cast here from long to
     * int milliseconds; 0 without a controller or state.
     */
    private int getCurrentPosition() {
        return (mMediaController != null && mMediaController.getPlaybackState() != null) ?
                (int) mMediaController.getPlaybackState().getPosition() : 0;
    }

    /**
     * Buffered position fills the seek bar's secondary progress; 0 without a controller or state.
     */
    private int getBufferPosition() {
        return (mMediaController != null && mMediaController.getPlaybackState() != null) ?
                (int) mMediaController.getPlaybackState().getBufferedPosition() : 0;
    }

    /**
     * The duration comes from metadata, while the guard checks the controller and its playback
     * state.
     */
    private int getDuration() {
        return (mMediaController != null && mMediaController.getPlaybackState() != null) ?
                (int) mMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0;
    }

    /**
     * Runs only while the fragment is visible, and acts only on a change of state: paused shows
     * the play icon and the controls, playing shows the pause icon and hides them. mLastState is
     * updated only while visible, so a change made while hidden is handled on the next callback
     * after the fragment shows again.
     */
    private void onStateChanged() {
        if (isVisible()) {
            if (mLastState != mMediaController.getPlaybackState().getState()) {
                int currentPlayBackState = mMediaController.getPlaybackState().getState();

                switch (currentPlayBackState) {
                    case PlaybackStateCompat.STATE_STOPPED:
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        mPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_new));
                        updateControllersVisibility(true);
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        mPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause_new));
                        updateControllersVisibility(false);
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                        break;
                }
            }
            mLastState = mMediaController.getPlaybackState().getState();
        }
    }

    /**
     * A state of NONE skips the progress update but still goes through onStateChanged.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            if (state.getState() != PlaybackStateCompat.STATE_NONE) {
                updateProgress();
            }
            onStateChanged();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            PhonePlaybackControlsFragment.this.onMetadataChanged();
        }

    }

    /**
     * Local pauses through the transport controls; remote pauses the Cast client only when a
     * session is connected or connecting and its client has a media session.
     */
    public void pause() {
        if (mLocation == PlaybackLocation.LOCAL) {
            mTransportControls.pause();
        } else {
            if (mCastSessionManager != null && mCastSessionManager.getCurrentSession() != null && (mCastSessionManager.getCurrentSession().isConnected() || mCastSessionManager.getCurrentSession().isConnecting())) {
                RemoteMediaClient remoteMediaClient = mCastSessionManager.getCurrentCastSession().getRemoteMediaClient();
                if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
                    remoteMediaClient.pause();
                }
            }
        }
    }

    /**
     * Otto subscriber; it receives events only between onStart and onStop, when the fragment is
     * registered on the bus.
     */
    @Subscribe
    public void mediaInitialized(MediaInitializedEvent mediaInitializedEvent) {
        mToken = mediaInitializedEvent.getToken();
        initializeMediaController();
    }

    //Fullscreen
    private void setCorrectFullScreenState() {
        BusProvider.getInstance().post(new ShouldBeFullscreenEvent(isLandscape()));
        setFullScreenButtonState();
        if (mPlaybackControlsWrapper.getVisibility() == View.VISIBLE || !isLandscape()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A selected button means full screen was asked for. Unselecting while in landscape forces
     * sensor-portrait and starts the release listener; selecting while in portrait does the same
     * toward sensor-landscape. In other orientations only the selected flag changes.
     */
    private void toggleFullScreen() {
        if (mFullScreenBtn.isSelected()) {
            if (isLandscape()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                mLockedPort = true;
                setUpOrientationListener();
            }
            mFullScreenBtn.setSelected(false);
        } else {
            mFullScreenBtn.setSelected(true);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mLockedLand = true;
                setUpOrientationListener();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    private void setFullScreenButtonState() {
        // The icon follows the real orientation, not the selected flag: the exit icon shows in
        // landscape, the enter icon otherwise.
        final VectorDrawableCompat isPlaying = isLandscape() ? VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_fullscreen_exit, getContext().getTheme()) :
                VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_fullscreen, getContext().getTheme());
        mFullScreenBtn.setImageDrawable(isPlaying);

    }

    /**
     * For a sensor reading, such as 85 or 268, true near 90 or 270 degrees; 45 matches neither.
     */
    private boolean isLandscape(int i) {
        return isWithinThreshholdOfDegree(i, 270) || isWithinThreshholdOfDegree(i, 90);
    }

    /**
     * True near 0 or 180 degrees, for example 5 or 175.
     */
    private boolean isPortrait(int i) {
        return isWithinThreshholdOfDegree(i, 0) || isWithinThreshholdOfDegree(i, 180);
    }

    /**
     * Any earlier listener is disabled and replaced. Once the device reaches the locked
     * orientation, the requested orientation goes back to unspecified so rotation follows the
     * sensor again, both locks clear and the listener disables itself; the object stays in the
     * field until onStopTrackingTouch drops it.
     */
    private void setUpOrientationListener() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        mOrientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int i) {
                // ORIENTATION_UNKNOWN comes in when the device lies flat, and it is skipped;
                // getActivity can be null once the fragment is detached.
                if (i != OrientationEventListener.ORIENTATION_UNKNOWN && ((mLockedPort && isPortrait(i)) || (mLockedLand && isLandscape(i))) && getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    mLockedLand = false;
                    mLockedPort = false;
                    mOrientationListener.disable();
                }
            }
        };
        mOrientationListener.enable();
    }

    /**
     * Does nothing without a current Cast session. When the receiver is playing media whose
     * payload workout_video_id equals this workout's id, ignoring case, the seek bar and
     * play/pause are both hidden. A missing payload key throws JSONException, which falls back to
     * play/pause only.
     */
    private void setRemoteControllerVisibility() {
        try {
            if (mCastSessionManager != null && mCastSessionManager.getCurrentCastSession() != null) {
                RemoteMediaClient remoteMediaClient = mCastSessionManager.getCurrentCastSession().getRemoteMediaClient();
                if (remoteMediaClient != null && remoteMediaClient.hasMediaSession() && remoteMediaClient.isPlaying()
                        && remoteMediaClient.getMediaInfo() != null && remoteMediaClient.getMediaInfo().getCustomData() != null) {
                    // The payload is expected to be a JSON object inside the media's custom data.
                    JSONObject jsonObject = (JSONObject) remoteMediaClient.getMediaInfo().getCustomData().get("payload");
                    if (jsonObject.getString("workout_video_id").equalsIgnoreCase(mWorkout.getId())) {
                        setControllerVisibility(CHROMECAST_PLAYING_CONTROLLER_VISIBILITY);
                        return;
                    }
                }
                // Reached when there is no media session, nothing is playing, there is no custom
                // data, or another workout is playing. The seekbar stays hidden, but play/pause stays available so this
                // workout can be sent.
                setControllerVisibility(CHROMECAST_NOT_PLAYING_CONTROLLER_VISIBILITY);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setControllerVisibility(CHROMECAST_NOT_PLAYING_CONTROLLER_VISIBILITY);
        }
    }

    /**
     * Seek bar and play/pause are shown or hidden together as set by the mode; the full-screen
     * button is not touched here.
     */
    private void setControllerVisibility(int visibility) {
        switch (visibility) {
            case CHROMECAST_PLAYING_CONTROLLER_VISIBILITY:
                mSeekBarHolder.setVisibility(View.GONE);
                mPlayPause.setVisibility(View.GONE);
                break;
            case WORKOUT_CONTROLLER_VISIBILITY:
                mSeekBarHolder.setVisibility(View.VISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                break;
            case CHROMECAST_NOT_PLAYING_CONTROLLER_VISIBILITY:
                mSeekBarHolder.setVisibility(View.GONE);
                mPlayPause.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Showing always shows the action bar, while hiding removes it only in landscape, so in
     * portrait the action bar stays.
     */
    private void updateControllersVisibility(boolean show) {
        if (show) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            mPlaybackControlsWrapper.setVisibility(View.VISIBLE);
        } else {
            if (isLandscape()) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
            mPlaybackControlsWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Removing before posting makes repeated taps extend the timer rather than stack it: taps at 0
     * s and 3 s hide the controls at 8 s. With a Cast session connected or connecting, no
     * auto-hide is scheduled.
     */
    private void tickle() {
        updateControllersVisibility(true);
        mHandler.removeCallbacks(mHideControlsRunnable);
        if (mCastSessionManager == null || mCastSessionManager.getCurrentCastSession() == null
                || (!mCastSessionManager.getCurrentCastSession().isConnected() && !mCastSessionManager.getCurrentCastSession().isConnecting())) {
            mHandler.postDelayed(mHideControlsRunnable, HIDE_CONTROLS_TIME);
        }
    }

    /**
     * LOCAL shows the full controls at once, even before a duration is known; REMOTE lets the
     * receiver's state decide.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        this.mLocation = location;
        if (mLocation == PlaybackLocation.LOCAL) {
            setControllerVisibility(WORKOUT_CONTROLLER_VISIBILITY);
        } else {
            setRemoteControllerVisibility();
        }
    }

    /**
     * Removing before adding keeps a single registration even though both onStart and
     * onSessionStarted call this.
     */
    private void addReceiverListenerToCC() {
        if (CastUtils.isConnected(mCastSessionManager)) {
            mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().removeListener(myRemoteMediaClientListener);
            mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().addListener(myRemoteMediaClientListener);
        }
    }

    private void removeReceiverListenerToCC() {
        if (CastUtils.isConnected(mCastSessionManager)) {
            mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().removeListener(myRemoteMediaClientListener);
        }
    }

    /**
     * Both ends are inclusive: with a target of 90 and a threshold of 10, 80 and 100 match, while
     * 79 and 101 do not.
     */
    private boolean isWithinThreshholdOfDegree(int degree, int threshholdOf) {
        if (degree >= threshholdOf - DEGREE_THRESHOLD && degree <= threshholdOf + DEGREE_THRESHOLD) {
            return true;
        }
        return false;
    }
    
    /**
     * Only start and end of a session act here: ended goes LOCAL and detaches the client listener,
     * started goes REMOTE and attaches it.
     */
    private class CastSessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
            removeReceiverListenerToCC();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {

        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
            addReceiverListenerToCC();
        }

        @Override
        public void onSessionStarting(CastSession session) {

        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {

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
     * LOCAL targets the phone's media session, REMOTE the Cast receiver.
     */
    private enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Status and metadata updates from the receiver re-run the check of which controls show; the
     * other events are ignored.
     */
    class MyRemoteMediaClientListener implements RemoteMediaClient.Listener {

        @Override
        public void onStatusUpdated() {
            setRemoteControllerVisibility();
        }

        @Override
        public void onMetadataUpdated() {
            setRemoteControllerVisibility();
        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    }
}
