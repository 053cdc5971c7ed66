/*
 * Shows one training program passed in the launching intent, with a preview video player, the
 * program's metadata and a horizontal list of its workouts. onCreate looks up the views in order
 * (player views, then metadata views, then the second "Dup" set used only on dual-screen layouts).
 * It then builds the intro media, wires the player callbacks and starts a CursorLoader whose rows
 * fill the workout list. Playback is coordinated through mPlaybackState, mLocation and two
 * java.util.Timer objects: one ticks the seekbar, the other hides the controls. Both post back to
 * the main thread through mHandler. Orientation changes and the fullscreen button resize the video
 * and show or hide the metadata, and the follow button text is refreshed from the stored user and
 * from bus events.
 */
package com.torlavel.challenge.phone;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.BuildConfig;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.database.TorlaVelContract;
import com.torlavel.challenge.common.listview.WorkoutCursorAdapter;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.model.Trainer;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.HandleLinkClick;
import com.torlavel.challenge.common.otto.TrackChangedEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.CastUtils;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.utils.UIUtils;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the details of a program with a local preview video player and the list of its workouts.
 */
public class LocalProgramDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "LocalProgramDetailActivity";
    /**
     * How long the portrait request made by the fullscreen button is held before
     * mResetScreenOrientationRunnable hands orientation back to the sensor.
     */
    private static final long RESET_SCREEN_ORIENTATION_DELAY_MS = 1500L;
    /**
     * Checked by the video touch listener to decide whether the controls must be shown;
     * HideControllersTask clears it after hiding them.
     */
    private boolean mControllersVisible;
    /**
     * Video length in milliseconds, taken in onPrepared; it stays 0 until the player has prepared
     * and is used as the seekbar maximum by every tick.
     */
    private int mDuration;

    private VideoView mVideoView;
    private TextView mStartText;
    private TextView mEndText;
    private SeekBar mSeekbar;
    private ImageView mPlayPause;
    private ProgressBar mLoading;
    private View mControllers;
    private ImageView mCoverArt;
    /**
     * Set only through updatePlaybackLocation, which onCreate calls only when the intent carries
     * extras; play() and the seekbar task switch on it.
     */
    private PlaybackLocation mLocation;
    /**
     * Drives both the play button icon and which branch togglePlayback takes; IDLE means playback
     * was stopped after an error and the URI must be reloaded.
     */
    private PlaybackState mPlaybackState;
    /**
     * Periodic seekbar updater; a new Timer is made on every restart because a cancelled
     * java.util.Timer cannot schedule further tasks.
     */
    private Timer mSeekbarTimer;
    /**
     * One-shot timer that hides the controls 5 seconds after it was last (re)started; replaced on
     * each start for the same reason as mSeekbarTimer.
     */
    private Timer mControlersTimer;
    private boolean mShouldStartPlayback;
    /**
     * Built only when the program has a non-empty intro video URL, so it stays null otherwise; its
     * content id is what gets parsed into the VideoView URI.
     */
    private MediaInfo mSelectedMedia;
    /**
     * Its selected state marks fullscreen mode; onConfigurationChanged reads it on dual-screen
     * layouts to decide whether metadata stays hidden in landscape.
     */
    ImageButton mFullScreenBtn;
    private ViewStub mMiniControllerStub;
    /**
     * Refreshed from CastUtils on every updateMetadata call, so sizes follow the current
     * orientation.
     */
    private Point mDisplaySize;
    private View mMetadataContainer;
    private View mBackdropWrapper;

    private ImageView mTrainerIV;
    private TextView mTrainerTV;
    private TextView mVideoTitleTV;
    private TextView mVideoSubtitleTV;
    private TextView mVideoDescTV;
    private TextView mWorkoutTimeTV;
    private View mLocalPlaybackControlsWrapper;
    private RecyclerView mWorkoutRV;
    /**
     * Created on the first non-empty cursor and afterwards only given new cursors, so the
     * RecyclerView keeps the same adapter instance.
     */
    WorkoutCursorAdapter mAdapter;

    /**
     * Second copy of the metadata views, looked up only when R.bool.dual_screen is true; on other
     * layouts these fields stay null.
     */
    View mMetadataContainerDup;
    ImageView mTrainerIVDup;
    TextView mTrainerTVDup;
    TextView mVideoTitleTVDup;
    TextView mVideoSubtitleTVDup;
    TextView mVideoDescTVDup;
    TextView mWorkoutTimeTVDup;

    /**
     * Shows the program's best-for text, not a calorie count; loadVideoMetdata null-checks it
     * before use.
     */
    private TextView mWorkoutCalories;
    TextView mWorkoutEquipmentTVDup;
    TextView mWorkoutCaloriesTVDup;
    TextView mWorkoutDifficultyTVDup;
    TextView mWorkoutHRTVDup;
    TextView mWodPlayTVDup;

    /**
     * Created from bundled font assets in loadWodViews; loadDupWodViews reuses them, so it must
     * run afterwards.
     */
    Typeface mTitleTypeface;
    Typeface mSubtitleTypeface;
    Typeface mButtonTypeface;

    /**
     * Height per unit of width for the video area, 72/128 = 0.5625 (16:9); a 1080 px wide view
     * gets (int)(1080 * 0.5625) = 607 px of height.
     */
    private final float mAspectRatio = 72f / 128;
    private View mTitleHeader;
    private LinearLayout mOuterLayout;

    private TextView mWorkoutsInProgramTV;
    private TextView mPreviewBtnLabelTV;
    private TextView mPreviewBtnLabelTVDup;
    /**
     * Program read from the intent; when it is null, metadata loading and the media setup are
     * skipped and the follow labels are hidden.
     */
    private Track mProgram;
    /**
     * Read from shared preferences in onCreate and read again on every setFollowButtonState call,
     * so follow checks see the latest stored user.
     */
    private User mUser;
    private SharedPreferences mPrefs;
    private static final int LOADER_ID = 1;
    /**
     * Created with the activity on the main thread, so Runnables posted by the timer tasks run
     * where views may be touched.
     */
    private final Handler mHandler = new Handler();
    /**
     * Drops the forced orientation so the device sensor decides again; posted with a delay after
     * the fullscreen button forces portrait.
     */
    Runnable mResetScreenOrientationRunnable = new Runnable() {
        public void run() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    };

    /**
     * Builds the workout query from the bundle made by Utils.buildWorkoutCursorLoaderBundle; with
     * no bundle, selection and args stay null and every workout row is queried, ordered by _id
     * ascending.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        if (args != null) {
            selection = args.getString("bundle_selection_key");
            selectionArgs = args.getStringArray("bundle_selection_args_key");
        }
        return new CursorLoader(getApplicationContext(), TorlaVelContract.Workout.CONTENT_URI,
                TorlaVelContract.Workout.PROJECTION_ALL, selection, selectionArgs,
                "_id ASC");
    }

    /**
     * An empty cursor is ignored, so the list keeps whatever it showed before; otherwise the
     * adapter is created or given the new cursor, attached if it is not attached yet, and the
     * scrolling container is returned to the top.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data.moveToFirst()) {
            if (mAdapter == null) {
                mAdapter = new WorkoutCursorAdapter(data, this, mUser, false, "Program Details");
            } else {
                mAdapter.changeCursor(data);
            }
            if (mWorkoutRV.getAdapter() == null || !mWorkoutRV.getAdapter().equals(mAdapter)) {
                mWorkoutRV.setAdapter(mAdapter);
            }

            // The dual-screen layout scrolls inside the backdrop wrapper, the phone layout inside
            // the metadata container, so only the matching one is reset.
            if(getResources().getBoolean(R.bool.dual_screen) ){
                mBackdropWrapper.scrollTo(0, 0);
            }else{
                mMetadataContainer.scrollTo(0, 0);
            }
        }
    }

    static {
        // Runs once when the class is loaded, before any layout inflates, so AppCompat can resolve
        // vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * BUFFERING is only rendered by updatePlayButton, where it swaps the play icon for the
     * progress spinner.
     */
    private enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    private enum PlaybackLocation {
        LOCAL
    }

    /**
     * The view lookups must run in this order: loadDupWodViews reads mMetadataContainer,
     * mTitleHeader, mVideoDescTV and the typefaces set by the two calls before it, and
     * loadVideoMetdata writes to a Dup view found by loadDupWodViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_program_detail);

        // The cast mini controller is inflated only on the "play" build flavor and only when
        // Google Play services report SUCCESS; otherwise the stub stays uninflated.
        mMiniControllerStub = (ViewStub) findViewById(R.id.cast_mini_controller);
        if (BuildConfig.FLAVOR.equals("play") && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            mMiniControllerStub.inflate();
        }

        Intent pIntent = getIntent();
        mProgram = (Track) pIntent.getSerializableExtra(Constants.getInstance().KEY_PROGRAM);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mUser = Utils.INSTANCE.getUser(mPrefs);

        loadViews();
        loadWodViews();
        if(getResources().getBoolean(R.bool.dual_screen) ){
            loadDupWodViews();
        }

        setupActionBar();
        setupControlsCallbacks();
        // Without extras no media is built and no playback state is set, so the player keeps its
        // initial empty state.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if(mProgram != null){
                if(!TextUtils.isEmpty(mProgram.getVideoUrl("intro"))){
                    // The intro video URL becomes the content id, the square and large program
                    // images become the artwork, with a start position of 0 and the user's name
                    // passed along.
                    mSelectedMedia = CastUtils.buildMediaInfo(mProgram.getTitle(), "TorlaVel Inc", mProgram.getHeadline(), mProgram.getVideoUrl("intro"), mProgram.getImage("square"), mProgram.getImage("large"), 0, null, mUser.getUsername(), false);
                }
            }

            mShouldStartPlayback = b.getBoolean("shouldStart");
            // A missing "startPosition" defaults to 0, which skips the seek below.
            int startPosition = b.getInt("startPosition", 0);
            if (mSelectedMedia != null) {
                mVideoView.setVideoURI(Uri.parse(mSelectedMedia.getContentId()));
                Log.d(TAG, "Setting url of the VideoView to: " + mSelectedMedia.getContentId());
            }
            // The state is set to PLAYING before updatePlaybackLocation so that call hides the
            // cover art and starts the controls timer instead of showing the artwork.
            if (mShouldStartPlayback) {
                mPlaybackState = PlaybackState.PLAYING;
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                updatePlayButton(mPlaybackState);
                if(startPosition > 0){
                    mVideoView.seekTo(startPosition);
                }
                mVideoView.start();
                startControllersTimer();
            } else {
                // we should load the video but pause it
                // and show the album art.
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                // Set after updatePlaybackLocation, which on this path sees a state that is not
                // PLAYING or BUFFERING and so shows the cover art; the button then shows the play
                // icon.
                mPlaybackState = PlaybackState.PAUSED;
                updatePlayButton(mPlaybackState);
            }
        }

        mWorkoutRV.setHasFixedSize(true);

        // Horizontal list; mAdapter may still be null here, in which case onLoadFinished attaches
        // it once rows arrive.
        LinearLayoutManager ll = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mWorkoutRV.setLayoutManager(ll);
        mWorkoutRV.setAdapter(mAdapter);

        // Starts the workout loader and fills the main metadata views; returns early when there is
        // no program.
        loadVideoMetdata();

        if(getResources().getBoolean(R.bool.dual_screen) ){
            loadVideoMetdataDup();
        }

        // Runs last so the follow label reflects the user and program loaded above.
        setFollowButtonState();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Posted on every start, so returning to this screen counts again as a screen view.
        BusProvider.getInstance().post(new AnalyticsEvent(LocalProgramDetailActivity.class.getSimpleName(), AnalyticsEvent.Type.SCREEN));
    }

    /**
     * updates the cover art and the controllers depending on the playback location and state.
     * @param location
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        // Records the location, then shows either the live video (while playing or buffering, with
        // the hide-controls countdown running) or the cover art with the countdown stopped.
        mLocation = location;
        if (location == PlaybackLocation.LOCAL) {
            if (mPlaybackState == PlaybackState.PLAYING
                    || mPlaybackState == PlaybackState.BUFFERING) {
                setCoverArtStatus(null);
                startControllersTimer();
            } else {
                stopControllersTimer();
                setCoverArtStatus(CastUtils.getImageUrl(mSelectedMedia, 0));
            }


            // The title is cleared so the transparent action bar shows only its buttons over the
            // video.
            getSupportActionBar().setTitle("");

        } else {
            stopControllersTimer();
            setCoverArtStatus(CastUtils.getImageUrl(mSelectedMedia, 0));
            updateControlersVisibility(true);
        }
    }

    /**
     * starts the playback of the video from the given position
     * @param position
     */
    private void play(int position) {
        // Restarts the 5 s hide countdown, seeks and resumes, then restarts the seekbar ticks
        // stopped when the user began dragging.
        startControllersTimer();
        switch (mLocation) {
            case LOCAL:
                mVideoView.seekTo(position);
                mVideoView.start();
                break;
            default:
                break;
        }
        restartTrickplayTimer();
    }

    /**
     * toggles the pause state, depending on the state of the video
     */
    private void togglePlayback() {
        // The hide countdown is cancelled first and restarted only when playback resumes, so
        // controls stay on screen after a pause.
        stopControllersTimer();
        switch (mPlaybackState) {
            case PAUSED:
                switch (mLocation) {
                    case LOCAL:
                        mVideoView.start();
                        mPlaybackState = PlaybackState.PLAYING;
                        startControllersTimer();
                        restartTrickplayTimer();
                        updatePlaybackLocation(PlaybackLocation.LOCAL);
                        updatePlayButton(mPlaybackState);
                        break;
                    default:
                        updatePlayButton(mPlaybackState);
                        break;
                }
                break;

            case PLAYING:
                mPlaybackState = PlaybackState.PAUSED;
                mVideoView.pause();
                updatePlayButton(mPlaybackState);
                break;

            case IDLE:
                // onError called stopPlayback, so the URI must be set again before playback can
                // restart, here from position 0.
                mVideoView.setVideoURI(Uri.parse(mSelectedMedia.getContentId()));
                mVideoView.seekTo(0);
                mVideoView.start();
                mPlaybackState = PlaybackState.PLAYING;
                restartTrickplayTimer();
                updatePlayButton(mPlaybackState);
                break;

            default:
                updatePlayButton(mPlaybackState);
                break;
        }
    }

    /**
     * shows the program image instead of the video when a url is given
     * @param url
     */
    private void setCoverArtStatus(String url) {
        // Any non-null url shows the program's large image; the url value itself is not loaded, so
        // mProgram must be set on this path.
        if (url != null) {
            Glide.with(this).load(mProgram.getImage("large")).into(mCoverArt);
            mCoverArt.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the VideoView's space in the layout, so the cover art does not cause
            // the surrounding views to shift.
            mVideoView.setVisibility(View.INVISIBLE);
        } else {
            mCoverArt.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Cancels the timer that updates the seekbar during video playback
     */
    private void stopTrickplayTimer() {
        // The field is left pointing at the cancelled timer; restartTrickplayTimer replaces it and
        // onPause sets it to null.
        Log.d(TAG, "Stopped TrickPlay Timer");
        if (mSeekbarTimer != null) {
            mSeekbarTimer.cancel();
        }
    }

    /*
     * Allocates and restarts the timer that updates the seekbar during
     * video playback
     */
    private void restartTrickplayTimer() {
        stopTrickplayTimer();
        mSeekbarTimer = new Timer();
        // First seekbar tick after 100 ms, then one every second while the timer lives.
        mSeekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000);
        Log.d(TAG, "Restarted TrickPlay Timer");
    }

    /*
     * stop the timer that hides the seekbar and pause button
     */
    private void stopControllersTimer() {
        // Tolerates a timer that was never created; a cancelled timer is simply left in the field
        // until replaced.
        if (mControlersTimer != null) {
            mControlersTimer.cancel();
        }
    }

    /*
     * (re)start the timer that hides the seekbar and pause button
     */
    private void startControllersTimer() {
        // Cancelling the old timer before scheduling means only the latest start counts, so each
        // touch pushes the hide back to a full 5000 ms.
        if (mControlersTimer != null) {
            mControlersTimer.cancel();
        }
        mControlersTimer = new Timer();
        mControlersTimer.schedule(new HideControllersTask(), 5000);
    }

    /*
     * sets the visibility of the ActionBar and the local playback controls
     */
    private void updateControlersVisibility(boolean show) {
        // The dark gradient behind the controls is applied only while they are shown; background
        // resource 0 removes it when they are hidden.
        if (show) {
            getSupportActionBar().show();
            mLocalPlaybackControlsWrapper.setVisibility(View.VISIBLE);
            mControllers.setBackgroundResource(R.drawable.player_bg_gradient_dark);

        } else {
            getSupportActionBar().hide();
            mLocalPlaybackControlsWrapper.setVisibility(View.GONE);
            mControllers.setBackgroundResource(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the register call in onResume, so bus events such as TrackChangedEvent
        // arrive only while the activity is in the foreground.
        BusProvider.getInstance().unregister(this);

        // Local playback is paused when the activity leaves the foreground; the seekbar timer is
        // also nulled, while the controls timer is only cancelled.
        if (mLocation == PlaybackLocation.LOCAL) {
            // When we are playing locally, we need to stop playback
            // and the timers.

            if (mSeekbarTimer != null) {
                mSeekbarTimer.cancel();
                mSeekbarTimer = null;
            }
            if (mControlersTimer != null) {
                mControlersTimer.cancel();
            }
            mVideoView.pause();
            mPlaybackState = PlaybackState.PAUSED;
            updatePlayButton(PlaybackState.PAUSED);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels both timers so their tasks stop posting UI work through mHandler once the
        // activity is gone.
        stopControllersTimer();
        stopTrickplayTimer();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Re-register on bus
        BusProvider.getInstance().register(this);

        super.onResume();
    }

    /**
     * sets the listeners to the buttons on the screen and for seekbar
     */
    private void setupControlsCallbacks() {
        // Picks the message by checking the timeout code in extra first, then server-died in what,
        // falling back to a generic error. Returning true marks the error as handled, so VideoView
        // does not go on to call the completion listener.
        mVideoView.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG,
                        "OnErrorListener.onError(): VideoView encountered an "
                                + "error, what: " + what + ", extra: " + extra);
                String msg = "";
                if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    msg = getString(R.string.video_error_media_load_timeout);
                } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    msg = getString(R.string.video_error_server_unaccessible);
                } else {
                    msg = getString(R.string.video_error_unknown_error);
                }
                // Playback is stopped and the state set to IDLE so the next play tap reloads the
                // URI through togglePlayback's IDLE branch.
                mVideoView.stopPlayback();
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
                new AlertDialog.Builder(LocalProgramDetailActivity.this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                return true;
            }

        });

        mVideoView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared is reached");
                // Duration becomes both the seekbar maximum and the end label, and the tick timer
                // starts only once it is known.
                mDuration = mp.getDuration();
                mEndText.setText(Utils.INSTANCE.formatMillis(mDuration));
                mSeekbar.setMax(mDuration);
                restartTrickplayTimer();
            }
        });

        mVideoView.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the player is moved to 100 ms and the seekbar shows 100 of
                // mDuration, so the next play resumes from near the start rather than the end.
                if (mp != null) {
                    mp.seekTo(100);
                    updateSeekbar(100, mDuration);
                }
                stopTrickplayTimer();
                mPlaybackState = PlaybackState.PAUSED;
                updatePlayButton(PlaybackState.PAUSED);
                // With a program present the cover art replaces the finished video, and the
                // controls are shown so play can be tapped again.
                if (mProgram != null) {
                    setCoverArtStatus(mProgram.getImage("large"));
                }
                updateControlersVisibility(true);
            }
        });

        // Each touch shows the controls if they are hidden and restarts the 5 s countdown;
        // returning false leaves the event unconsumed for other handlers.
        mVideoView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mControllersVisible) {
                    updateControlersVisibility(true);
                }
                startControllersTimer();
                return false;
            }
        });

        mSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a PLAYING state resumes through play(), which also restarts the tick timer;
                // when paused the player just seeks to the thumb position.
                if (mPlaybackState == PlaybackState.PLAYING) {
                    play(seekBar.getProgress());
                } else {
                    mVideoView.seekTo(seekBar.getProgress());
                }
                startControllersTimer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ticks and the hide countdown are stopped while dragging so a timer update cannot
                // move the thumb back under the user's finger.
                stopTrickplayTimer();
                mVideoView.pause();
                stopControllersTimer();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Fires for both user drags and timer updates, so the elapsed label always matches
                // the thumb.
                mStartText.setText(Utils.INSTANCE.formatMillis(progress));
            }
        });


        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
    }

    /**
     * updates the current position of the seek bar as well as the corresponding
     * text view
     * @param progress
     * @param duration
     */
    private void updateSeekbar(int progress, int duration) {
        // Used by the tick timer and by completion; both labels are formatted from milliseconds
        // through Utils.
        mSeekbar.setProgress(progress);
        mSeekbar.setMax(duration);
        mStartText.setText(Utils.INSTANCE.formatMillis(progress));
        mEndText.setText(Utils.INSTANCE.formatMillis(duration));

    }

    /**
     * updates the style of the main button (Play/Pause/Loading) depending on
     * the state of playback
     * @param state
     */
    private void updatePlayButton(PlaybackState state) {
        // IDLE and PAUSED share the play icon; BUFFERING hides the button and shows the spinner
        // instead.
        switch (state) {
            case PLAYING:
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
                break;
            case IDLE:
            case PAUSED:
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
                break;
            case BUFFERING:
                mPlayPause.setVisibility(View.INVISIBLE);
                mLoading.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Switches between the fullscreen and the normal layout when the orientation changes.
     */
    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this, instead of recreating the activity, for configuration changes the
        // activity declares it handles, so the layout switch is done here by hand.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape turns on window fullscreen and, from API 14, dims the system bars with the
            // low-profile flag.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(Build.VERSION.SDK_INT >= 14) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

            // On dual screen, keep the fullscreen button's state
            if(getResources().getBoolean(R.bool.dual_screen) ) {
                // On dual screen the button's selected state chooses between the fullscreen video
                // and the side-by-side video plus metadata.
                if (mFullScreenBtn.isSelected()) {
                    updateMetadata(false);
                }else{
                    updateMetadata(true);
                }
            }else{
                // On phones landscape always means fullscreen, so the button is marked selected to
                // match.
                mFullScreenBtn.setSelected(true);
                updateMetadata(false);
            }

        } else {
            // Portrait restores the normal window and status bar; on phones the fullscreen button
            // is deselected.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(Build.VERSION.SDK_INT >= 14) {
                getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
            }
            if(getResources().getBoolean(R.bool.dual_screen) ) {
                updateMetadata(true);
            }else{
                mFullScreenBtn.setSelected(false);
                updateMetadata(true);
            }
        }
    }

    /**
     * adjusts the backdrop (and on dual screen the workout list) for fullscreen or normal mode.
     * @param inFullscreen
     */
    private void updateBackdrop(boolean inFullscreen) {
        // On dual screen, fullscreen centres the outer layout vertically and hides the workout
        // list and its label; on phones only the backdrop colour changes.
        if(getResources().getBoolean(R.bool.dual_screen)) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mOuterLayout.getLayoutParams();
            if (inFullscreen) {
                mBackdropWrapper.setBackgroundColor(Color.BLACK);
                lp.gravity = Gravity.CENTER_VERTICAL;
                mWorkoutRV.setVisibility(View.GONE);
                mWorkoutsInProgramTV.setVisibility(View.GONE);
            } else {
                mBackdropWrapper.setBackgroundResource(0);
                lp.gravity = Gravity.TOP;
                mWorkoutRV.setVisibility(View.VISIBLE);
                mWorkoutsInProgramTV.setVisibility(View.VISIBLE);
            }
            // The gravity was changed on the existing params object, and setting it again is what
            // applies the change.
            mOuterLayout.setLayoutParams(lp);
        }else{
            if (inFullscreen) {
                mBackdropWrapper.setBackgroundColor(Color.BLACK);
            } else {
                mBackdropWrapper.setBackgroundResource(0);
            }
        }
    }

    /**
     * updates the visibility of the metadata depending on the selected orientation
     * @param visible when true, we reset things to show the metadata; otherwise we hide
     * them to make room for the videoview
     */
    private void updateMetadata(boolean visible) {
        // false hides the metadata and sizes the video to the display plus the action bar height,
        // centred.
        if (!visible) {
            mDisplaySize = CastUtils.getDisplaySize(this);
            updateBackdrop(true);

            // For example, a 1920 x 1080 display with a 144 px action bar gives a 1920 x 1224
            // video area.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mDisplaySize.x,
                    mDisplaySize.y + getSupportActionBar().getHeight());
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mVideoView.setLayoutParams(lp);
            mVideoView.invalidate();

            if(getResources().getBoolean(R.bool.dual_screen) ) {
                mMetadataContainerDup.setVisibility(View.GONE);
                mMetadataContainer.setVisibility(View.GONE);
                mTitleHeader.setVisibility(View.GONE);
                mVideoDescTV.setVisibility(View.GONE);
                // Only dual screen resizes the controllers overlay to match; on phones just the
                // metadata container is hidden.
                mControllers.setLayoutParams(lp);
            }else{
                mMetadataContainer.setVisibility(View.GONE);
            }
        } else {
            updateBackdrop(false);
            mDisplaySize = CastUtils.getDisplaySize(this);
            RelativeLayout.LayoutParams lp;
            if(getResources().getBoolean(R.bool.dual_screen) ) {
                // Dual-screen landscape shows the main metadata next to the video and the
                // description in the main set, hiding the Dup set.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mMetadataContainerDup.setVisibility(View.GONE);
                    mMetadataContainer.setVisibility(View.VISIBLE);
                    mTitleHeader.setVisibility(View.VISIBLE);
                    // the video takes 57% of the screen width
                    final float widthRatio = 0.57f;
                    // Example: a 2560 px wide display gives round(2560 * 0.57) = 1459 px width and
                    // (int)(1459 * 0.5625) = 820 px height.
                    int width = Math.round(mDisplaySize.x * widthRatio);
                    int height = (int) (width * mAspectRatio);
                    lp = new RelativeLayout.LayoutParams(width, height);
                    mVideoView.setLayoutParams(lp);
                    mVideoView.invalidate();
                    mControllers.setLayoutParams(lp);

                    mVideoDescTV.setVisibility(View.VISIBLE);
                    mVideoDescTVDup.setVisibility(View.GONE);
                }else {
                    // Dual-screen portrait uses the Dup metadata under a full-width video; a 1200
                    // px wide display gives a 1200 x 675 video pinned to the top.
                    mMetadataContainerDup.setVisibility(View.VISIBLE);
                    mMetadataContainer.setVisibility(View.GONE);
                    mTitleHeader.setVisibility(View.GONE);

                    lp = new RelativeLayout.LayoutParams(mDisplaySize.x, (int) (mDisplaySize.x * mAspectRatio));
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    mVideoView.setLayoutParams(lp);
                    mVideoView.invalidate();
                    mControllers.setLayoutParams(lp);

                    mVideoDescTV.setVisibility(View.GONE);
                    mVideoDescTVDup.setVisibility(View.VISIBLE);
                }
            }else{
                //phone
                mMetadataContainer.setVisibility(View.VISIBLE);
                // Phone portrait: full-width video at the 16:9 height, pinned to the top, with
                // metadata shown below.
                lp = new RelativeLayout.LayoutParams(mDisplaySize.x,
                        (int) (mDisplaySize.x * mAspectRatio));
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                mVideoView.setLayoutParams(lp);
                mVideoView.invalidate();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cast_menu, menu);
        // The cast button is set up only for a known active subscriber on the "play" flavor with
        // Google Play services available; otherwise the menu item is inflated but not set up.
        if (mUser != null && mUser.isActiveSubscriber() & BuildConfig.FLAVOR.equals("play") && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back through BaseUIUtils; every item is reported as handled by returning true.
        if (item.getItemId() == android.R.id.home) {
            BaseUIUtils.INSTANCE.goHomeTop(this);
        }
        return true;
    }

    /**
     * Shows only the up arrow on a transparent background so the bar can overlay the video.
     */
    private void setupActionBar() {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_democastoverlay));
    }


    /**
     * Finds the main metadata views and creates the three typefaces that loadDupWodViews later
     * reuses.
     */
    private void loadWodViews() {

        mVideoTitleTV = (TextView) findViewById(R.id.detail_title_tv);
        mVideoSubtitleTV = (TextView) findViewById(R.id.detail_subtitle_tv);
        mVideoDescTV = (TextView) findViewById(R.id.detail_desc);
        mTrainerTV = (TextView) findViewById(R.id.detail_trainer);
        mTrainerIV = (ImageView) findViewById(R.id.workout_detail_trainer_iv);
        mWorkoutTimeTV = (TextView) findViewById(R.id.detail_time);
        mWorkoutCalories = (TextView) findViewById(R.id.program_detail_trophy_tv);

        mButtonTypeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Medium.otf");
        mTitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Light.otf");
        mSubtitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/PragmaticaLight.ttf");

        mVideoTitleTV.setTypeface(mTitleTypeface);
        mVideoSubtitleTV.setTypeface(mSubtitleTypeface);

        mLocalPlaybackControlsWrapper = findViewById(R.id.local_player_banner_scrubber_wrapper);

        mPreviewBtnLabelTV = (TextView) findViewById(R.id.workout_detail_preview_label_tv);
        mPreviewBtnLabelTVDup = (TextView) findViewById(R.id.workout_detail_preview_label_tv_dup);

        mTitleHeader = findViewById(R.id.detail_title_header);

        mWorkoutRV = (RecyclerView) findViewById(R.id.program_detail_twowayview);
    }

    /**
     * Must follow loadViews and loadWodViews because it sets visibility on views they found. The
     * initial split matches updateMetadata: landscape shows the main metadata, portrait shows the
     * Dup set. mWorkoutsInProgramTV is only found here, so it stays null off dual screen.
     */
    private void loadDupWodViews() {

        mVideoTitleTVDup = (TextView) findViewById(R.id.detail_title_tv_dup);
        mVideoSubtitleTVDup = (TextView) findViewById(R.id.detail_subtitle_tv_dup);
        mVideoDescTVDup = (TextView) findViewById(R.id.detail_desc_dup);
        mTrainerTVDup = (TextView) findViewById(R.id.detail_trainer_dup);
        mTrainerIVDup = (ImageView) findViewById(R.id.workout_detail_trainer_iv_dup);
        mWorkoutTimeTVDup = (TextView) findViewById(R.id.detail_time_dup);
        mWorkoutDifficultyTVDup = (TextView) findViewById(R.id.detail_difficulty_dup);
        mWorkoutCaloriesTVDup = (TextView) findViewById(R.id.detail_calories_dup);
        mWorkoutEquipmentTVDup = (TextView) findViewById(R.id.detail_equipment_dup);
        mWorkoutHRTVDup = (TextView) findViewById(R.id.detail_heartrate_dup);
        mWodPlayTVDup = (TextView) findViewById(R.id.workout_detail_play_tv);

        mVideoTitleTVDup.setTypeface(mTitleTypeface);
        mVideoSubtitleTVDup.setTypeface(mSubtitleTypeface);

        mMetadataContainerDup = findViewById(R.id.metadata_container_dup);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            mMetadataContainerDup.setVisibility(View.GONE);
            mMetadataContainer.setVisibility(View.VISIBLE);
            mTitleHeader.setVisibility(View.VISIBLE);
        }else {
            mMetadataContainerDup.setVisibility(View.VISIBLE);
            mMetadataContainer.setVisibility(View.GONE);
            mTitleHeader.setVisibility(View.GONE);
            mVideoDescTV.setVisibility(View.GONE);
        }

        mWorkoutsInProgramTV = (TextView) findViewById(R.id.workouts_in_program_tv);
    }

    /**
     * Finds the player views and wires the fullscreen button and the layout listener that keeps
     * the video at 16:9.
     */
    private void loadViews() {
        mVideoView = (VideoView) findViewById(R.id.videoView1);
        mStartText = (TextView) findViewById(R.id.startText);
        mEndText = (TextView) findViewById(R.id.endText);
        mSeekbar = (SeekBar) findViewById(R.id.seekBar1);
        mPlayPause = (ImageView) findViewById(R.id.imageView2);
        mLoading = (ProgressBar) findViewById(R.id.progressBar1);
        mControllers = (View) findViewById(R.id.controllers);
        mCoverArt = (ImageView) findViewById(R.id.coverArtView);


        mFullScreenBtn = (ImageButton) findViewById(R.id.fullScreen_icon);
        mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving fullscreen forces portrait, then releases the lock after the delay so
                // the sensor can rotate the screen again.
                if(mFullScreenBtn.isSelected()){
                    mFullScreenBtn.setSelected(false);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    mHandler.postDelayed(mResetScreenOrientationRunnable, RESET_SCREEN_ORIENTATION_DELAY_MS);
                }else {
                    mFullScreenBtn.setSelected(true);

                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        //Can only be dual screen => Metadata is visible, so line up the metadata so it can be hidden

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        // Already in landscape no configuration change will arrive, so the
                        // metadata is hidden directly.
                        updateMetadata(false);
                    }else{
                        //We're in portrait => no need to hide the metadata that will be taken care of by the configuration change
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
            }
        });
        mMetadataContainer = (View) findViewById(R.id.metadata_container);

        // Runs after every layout pass and re-derives the height from the measured width, which
        // also applies to params set by updateMetadata.
        mVideoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // keep the video and its controllers at the video aspect ratio
                int width = mVideoView.getMeasuredWidth();
                int height = (int) (width * mAspectRatio);
                // a layout already at that size is left alone: setting it again would lay out again, without end
                if (mVideoView.getLayoutParams().width == width && mVideoView.getLayoutParams().height == height) return;
                // The same params object is given to the controllers so the overlay always covers
                // exactly the video area.
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                mVideoView.setLayoutParams(lp);
                mVideoView.invalidate();
                mControllers.setLayoutParams(lp);
            }
        });

        mBackdropWrapper = findViewById(R.id.backdrop_wrapper);

        mOuterLayout = (LinearLayout) findViewById(R.id.outer_wrapper);
    }

    /**
     * The loader bundle is built from the program's workout video codes. initLoader reuses an
     * existing loader with LOADER_ID and ignores the new bundle.
     */
    private void loadVideoMetdata() {
        if (mProgram == null) {
            return;
        }

        getSupportLoaderManager().initLoader(LOADER_ID, Utils.INSTANCE.buildWorkoutCursorLoaderBundle(null, mProgram.getWorkoutVideoCodes(), null, null, null), this);
        mVideoTitleTV.setText(mProgram.getTitle());

        //Clear the New! badge when the program isn't newly added
        if (!mProgram.isNewlyAdded()) {
            mVideoTitleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }


        mTrainerTV.setText(mProgram.getLeadTrainer());
        // The trainer photo is chosen by comparing the lead trainer text up to its first space
        // (the whole text if there is none), ignoring case, with each trainer's first name; if
        // several match, the last one loaded wins.
        for (Trainer trainer : Utils.INSTANCE.getAllTrainersWithPic(mPrefs) ) {
            String trainerId = mProgram.getLeadTrainer().split(" ")[0];
            if (trainerId.equalsIgnoreCase(trainer.getFirstName())) {
                Glide.with(this).load(trainer.getPhotoUrl()).into(mTrainerIV);
            }
        }

        mVideoDescTV.setText(mProgram.getFullDescription());
        mWorkoutTimeTV.setText(mProgram.getWorkoutLengths());

        // findViewById returns null for ids absent from the inflated layout, and the Dup view
        // exists only on dual screen, hence both checks.
        if (mWorkoutCalories != null){
            mWorkoutCalories.setText(mProgram.getBestFor());
        }
        if (mWorkoutCaloriesTVDup != null){
            mWorkoutCaloriesTVDup.setText(mProgram.getBestFor());
        }
    }

    /**
     * Same filling as loadVideoMetdata for the Dup views; called only on dual screen, after
     * loadDupWodViews has found them.
     */
    private void loadVideoMetdataDup() {
        if (mProgram == null) {
            return;
        }

        mVideoTitleTVDup.setText(mProgram.getTitle());

        //Clear the New! badge when the program isn't newly added
        if (!mProgram.isNewlyAdded()) {
            mVideoTitleTVDup.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }


        mTrainerTVDup.setText(mProgram.getLeadTrainer());
        for (Trainer trainer : Utils.INSTANCE.getAllTrainersWithPic(mPrefs) ) {
            String trainerId = mProgram.getLeadTrainer().split(" ")[0];
            if (trainerId.equalsIgnoreCase(trainer.getFirstName())) {
                Glide.with(this).load(trainer.getPhotoUrl()).into(mTrainerIVDup);
            }
        }

        mVideoDescTVDup.setText(mProgram.getFullDescription());
        mWorkoutTimeTVDup.setText(mProgram.getWorkoutLengths());
    }

    /**
     * Routes the upgrade banner to the upsell screen, and the preview button or its labels to the
     * follow flow for an active subscriber, or to the upsell screen for anyone else.
     */
    public void onClickHandler(View view) {
        switch(view.getId()) {
            case R.id.local_player_upgrade_banner_wrapper:
                BaseUIUtils.INSTANCE.goUpsell(this);
                break;
            case R.id.workout_detail_preview_btn:
            case R.id.workout_detail_preview_label_tv:
            case R.id.workout_detail_preview_label_tv_dup:
                if (mUser != null && mUser.isActiveSubscriber()) {
                    handleFollowingAction();
                }else{
                    BaseUIUtils.INSTANCE.goUpsell(this);
                }
                break;
            default:
                break;

        }
    }

    /**
     * A program already among the user's current track ids gets a confirmation dialog first; both
     * paths end in doFollowAction.
     */
    private void handleFollowingAction() {
        java.util.Set<Integer> programs = mUser.getCurrentTrackIds();

        if (programs != null && programs.contains(mProgram.getId())) {
            displayUnfollowAlert();
        } else {
            doFollowAction();
        }
    }

    private void displayUnfollowAlert() {
        // The title and confirm button reuse the label text, which reads "Unfollow Program" when
        // this dialog is shown.
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(mPreviewBtnLabelTV.getText());
        alert.setMessage(unfollowAlertMessage());
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setButton(DialogInterface.BUTTON_POSITIVE, mPreviewBtnLabelTV.getText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doFollowAction();
            }
        });

        alert.show();
    }

    private String unfollowAlertMessage() {
        return "Are you sure you want to unfollow " + mProgram.getTitle() + "?" + "\n" + "Your progress for this program wil be lost";
    }

    /**
     * Posts the "Choose a Program" analytics event with the id and title, hands the program id to
     * goSelectTrack, then starts the spinner on the label(s). The spinner is cleared when
     * setFollowButtonState next runs.
     */
    private void doFollowAction() {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("Program ID", Integer.toString(mProgram.getId()));
        analyticsBundle.putString("Program Title", mProgram.getTitle());
        BusProvider.getInstance().post(new AnalyticsEvent("Choose a Program", AnalyticsEvent.Type.EVENT, analyticsBundle));



        BaseUIUtils.INSTANCE.goSelectTrack(LocalProgramDetailActivity.this, mProgram.getId());
        if(getResources().getBoolean(R.bool.dual_screen) ) {
            animateMakeBtn(mPreviewBtnLabelTV);
            animateMakeBtn(mPreviewBtnLabelTVDup);
        }else{
            animateMakeBtn(mPreviewBtnLabelTV);
        }
    }

    private void animateMakeBtn(TextView view){
        // The drawable is cast to AnimationDrawable, so R.drawable.spinner has to be an animation
        // drawable; it sits left of the text with 5 px padding.
        view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.spinner),null,null,null);
        view.setCompoundDrawablePadding(5);
        ((AnimationDrawable)view.getCompoundDrawables()[0]).start();
    }

    private void stopAnimateMakeBtn(TextView view){
        view.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
    }

    /**
     * Reloads the user on each call, then labels the button Unfollow when the program's id is
     * among the current track ids and Follow otherwise, including when the set is null. Without a
     * program both labels are hidden.
     */
    private void setFollowButtonState() {
        mUser = Utils.INSTANCE.getUser(this);
        if (mProgram != null) {
            java.util.Set<Integer> programs = mUser.getCurrentTrackIds();
            if (programs != null) {
                if (programs.contains(mProgram.getId())) {
                    setButtonUnFollow();
                } else {
                    setButtonFollow();
                }
            } else {
                setButtonFollow();
            }

        } else {

            if (mPreviewBtnLabelTV != null) {
                mPreviewBtnLabelTV.setVisibility(View.GONE);
            }
            if (mPreviewBtnLabelTVDup != null) {
                mPreviewBtnLabelTVDup.setVisibility(View.GONE);
            }
        }
    }

    private void setButtonFollow() {
        if(mPreviewBtnLabelTV != null){
            // Removing the compound drawable stops the spinner started by animateMakeBtn.
            stopAnimateMakeBtn(mPreviewBtnLabelTV);
            mPreviewBtnLabelTV.setText("Follow Program");
        }

        if(mPreviewBtnLabelTVDup != null){
            stopAnimateMakeBtn(mPreviewBtnLabelTVDup);
            mPreviewBtnLabelTVDup.setText("Follow Program");
        }
    }

    private void setButtonUnFollow() {
        if(mPreviewBtnLabelTV != null){
            stopAnimateMakeBtn(mPreviewBtnLabelTV);
            mPreviewBtnLabelTV.setText("Unfollow Program");
        }

        if(mPreviewBtnLabelTVDup != null){
            stopAnimateMakeBtn(mPreviewBtnLabelTVDup);
            mPreviewBtnLabelTVDup.setText("Unfollow Program");
        }
    }

    @Subscribe
    public void onTrackChangedEvent(TrackChangedEvent event){
        // Refreshes the label after the followed tracks change; only delivered while registered on
        // the bus, between onResume and onPause.
        setFollowButtonState();
    }

    @Subscribe
    public void goWorkoutEvent(HandleLinkClick event){
        Log.e("LocalProgramDetailsActivity", "HandleLinkClick: " + event.getLink());
        // Passes bus link clicks, with their origin details, on to UIUtils for navigation.
        UIUtils.handleLink(this, event.getLink(), event.getOrigin(), event.getOriginIdentifier());
    }

    private class UpdateSeekbarTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask.run executes on the Timer's own thread, so the view update is posted to
            // the main thread through mHandler.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mLocation == PlaybackLocation.LOCAL) {
                        int currentPos = mVideoView.getCurrentPosition();
                        updateSeekbar(currentPos, mDuration);
                    }
                }
            });

        }
    }

    /**
     * a simple timer task to hide the seekbar and buttons after a few seconds of showing them.
     */
    private class HideControllersTask extends TimerTask {

        @Override
        public void run() {

            // Runs on the main thread via mHandler, hiding the action bar and controls and
            // recording that they are hidden for the touch listener.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateControlersVisibility(false);
                    mControllersVisible = false;

                }
            });

        }
    }

}
