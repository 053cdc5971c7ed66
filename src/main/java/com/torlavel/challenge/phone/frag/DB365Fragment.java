/*
 * Shows the daily 365 episode screen: an on-air episode, or the last episode as on-demand video
 * with a countdown to the next one. Episodes and required entitlements arrive as JSON arguments
 * from newInstance and are parsed in onCreate; onCreateView finds the views, and onActivityCreated
 * then attaches the player child fragment and wires the click handlers. While started, the
 * fragment is registered on the event bus, so each DB365DataUpdateEvent replaces all three
 * episodes and calls updateUI. updateUI chooses the on-air, on-demand or empty state and can start
 * a Handler countdown that reschedules itself every second. Player and blocker layout params are
 * rebuilt on orientation changes and fullscreen events, and the required entitlements are checked
 * against the user's to show the lockout and upsell.
 */
package com.torlavel.challenge.phone.frag;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.UpsellActivity;
import com.torlavel.challenge.common.model.BestOf365Episode;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.DB365DataUpdateEvent;
import com.torlavel.challenge.common.otto.RequestDB365DataEvent;
import com.torlavel.challenge.common.otto.ShouldBeFullscreenEvent;
import com.torlavel.challenge.common.otto.UpdateDB365DataEvent;
import com.torlavel.challenge.common.otto.VisibilityChangedEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.common.view.FrameLayout16x9;
import com.torlavel.challenge.phone.player.PhonePlayerManagerFragment;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DB365Fragment extends Fragment {

    /**
     * Argument keys. Episodes are stored as JSON from Utils.objectToJson, and entitlements as Gson
     * JSON; an episode key is absent when that episode was null.
     */
    static final String CURRENT_EPISODE = "current_episode";
    static final String LAST_EPISODE = "last_episode";
    static final String UPCOMING_EPISODE = "upcoming_episode";
    static final String ENTITLEMENTS_KEY = "entitlements_key";

    /**
     * Log tag for the orientation and visibility messages below.
     */
    final String TAG = DB365Fragment.class.getSimpleName();

    // Constants
    final Long THREE_HOURS_IN_MILLISECONDS = 10800000l;
    /**
     * Millisecond units used by the countdown runnable and by isWithinThreeHours; the boxed Longs
     * unbox in the long arithmetic.
     */
    final Long ONE_HOUR_IN_MILLISECONDS = 3600000l;
    final Long ONE_MINUTE_IN_MILLISECONDS = 60000l;
    final int ONE_SECOND_IN_MILLISECONDS = 1000;
    /**
     * Tag under which the player is placed in R.id.vod_player_view by setUpPlayerFragment.
     */
    final String VOD_PLAYER_FRAG = "vod_player_frag";

    /**
     * A non-null current episode means on-air. Otherwise the last episode is shown as on-demand
     * video, and the upcoming episode drives the countdown. receiveDB365Data replaces all three
     * together.
     */
    BestOf365Episode mCurEpisode;
    BestOf365Episode mLastEpisode;
    BestOf365Episode mUpcomingEpisode;
    /**
     * Entitlements the content needs; the user lacks access when their set does not contain all of
     * them. Containing "best_of_365" also stops data requests and updates, keeps the countdown
     * from being forced visible, and anchors the portrait player below the lockout text.
     */
    HashSet<String> mEntitlements;
    User mUser;
    /**
     * Created in onCreate on the main thread; it runs the countdown, and onStop clears everything
     * pending on it.
     */
    Handler mHandler;
    /**
     * Countdown tick. The scheduled start is in seconds, so it is scaled by 1000 before the
     * current time is subtracted. Example: 3,725,000 ms left gives 1 hour, remainder 125,000 gives
     * 2 minutes, remainder 5,000 gives 5 seconds, and the text is "01:02:05".
     */
    private Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Without an upcoming episode the loop ends here and is not rescheduled.
            if (mUpcomingEpisode == null) {
                return;
            }
            // Get time Difference
            long timeRemaining =  mUpcomingEpisode.getScheduledStartTime() * 1000L - new Date().getTime();
            // Start still ahead: show the remaining time and tick again in one second.
            if (timeRemaining >= 0) {
                long hours = timeRemaining / ONE_HOUR_IN_MILLISECONDS;
                timeRemaining = timeRemaining % ONE_HOUR_IN_MILLISECONDS;
                long minutes = timeRemaining / ONE_MINUTE_IN_MILLISECONDS;
                timeRemaining = timeRemaining % ONE_MINUTE_IN_MILLISECONDS;
                long seconds = timeRemaining / ONE_SECOND_IN_MILLISECONDS;
                String pattern = "%02d:%02d";
                String timeString = "";
                // Hours appear only when non-zero, so under an hour the text is just mm:ss, e.g.
                // "02:05".
                if (hours > 0) {
                    pattern = "0" + hours + ":" + pattern;
                }
                timeString = String.format(pattern, minutes, seconds);
                mCountdownTimeTv.setText(timeString);
                // The runnable reschedules itself, so the loop runs until a branch stops reposting
                // or onStop removes the callbacks.
                mHandler.postDelayed(this, ONE_SECOND_IN_MILLISECONDS);
            } else {
                // time passed for the upcoming episode
                // Request new data
                if (Math.abs(timeRemaining) > ONE_SECOND_IN_MILLISECONDS) {
                    if (mUpcomingEpisode.getState().equals("published")) {
                        BusProvider.getInstance().post(new UpdateDB365DataEvent());
                    }
                } else {
                    mHandler.postDelayed(this, ONE_SECOND_IN_MILLISECONDS);
                }
                mCountdownTimeTv.setText("00:00");
            }
        }
    };


    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * episodes travel in the arguments Bundle rather than constructor parameters.
     */
    public DB365Fragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with its data in the arguments Bundle, which onCreate reads back.
     */
    public static DB365Fragment newInstance(BestOf365Episode curEp, BestOf365Episode lastEp, BestOf365Episode upcomingEp, Set<String> entitlements) {
        DB365Fragment fragment = new DB365Fragment();
        Bundle args = new Bundle();


        // Null episodes are left out of the Bundle, so onCreate keeps the matching field null.
        if (curEp != null) {
            String currentEpisodeString = Utils.INSTANCE.objectToJson(curEp);
            args.putString(CURRENT_EPISODE, currentEpisodeString);
        }

        if (upcomingEp != null) {
            String upcomingEpisodeString = Utils.INSTANCE.objectToJson(upcomingEp);
            args.putString(UPCOMING_EPISODE, upcomingEpisodeString);
        }


        if (lastEp != null) {
            String lastEpisodeString = Utils.INSTANCE.objectToJson(lastEp);
            args.putString(LAST_EPISODE, lastEpisodeString);
        }

        // Written even when entitlements is null: Gson writes "null", which fromJson in onCreate
        // turns back into a null set.
        args.putString(ENTITLEMENTS_KEY, new Gson().toJson(entitlements));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before updateUI can post the countdown runnable.
        mHandler = new Handler();

        // Get arguments and assign to episodes
        if (getArguments() != null) {
            Bundle arguments = getArguments();

            // Each episode is parsed only if its key was written, so absent keys leave the episode
            // null, which updateUI treats as no episode.
            if (arguments.containsKey(UPCOMING_EPISODE)) {
                String upcomingEpisodeString = arguments.getString(UPCOMING_EPISODE);
                mUpcomingEpisode = Utils.INSTANCE.jsonToObject(upcomingEpisodeString, BestOf365Episode.class);
            }

            if (arguments.containsKey(CURRENT_EPISODE)) {
                String currentEpisodeStrising = arguments.getString(CURRENT_EPISODE);
                mCurEpisode = Utils.INSTANCE.jsonToObject(currentEpisodeStrising, BestOf365Episode.class);
            }

            if (arguments.containsKey(LAST_EPISODE)) {
                String LastEpisodeString = arguments.getString(LAST_EPISODE);
                mLastEpisode = Utils.INSTANCE.jsonToObject(LastEpisodeString, BestOf365Episode.class);
            }

            // The TypeToken keeps the generic type at runtime so Gson builds a HashSet<String>
            // rather than a raw collection.
            Type typeEntitlements = new TypeToken<HashSet<String>>() {}.getType();
            mEntitlements = new Gson().fromJson(arguments.getString(ENTITLEMENTS_KEY), typeEntitlements);
        }

        // Get User
        mUser = Utils.INSTANCE.getUser(getContext());

    }

    // The player fragment needs to be setup here, OnCreate isn't appropriate
    // since the Fragment, not it's parent have been created yet
    FragmentManager mFragmentManager;
    /**
     * Created lazily by setUpPlayerFragment once an episode exists; it stays null while there are
     * no episodes.
     */
    PhonePlayerManagerFragment mPlayerFragment;

    // Widgets
    TextView mWorkoutTitleTV;
    TextView mWorkoutDescriptionTV;
    FrameLayout16x9 mVodContainer;
    View mBackgorundBlackout;
    View mCountdownTimerContainer;
    TextView mCountdownTextTv;
    TextView mCountdownTimeTv;
    Button mSwitchToLiveWorkoutBtn;
    /**
     * Set only in onActivityCreated, so onStart and onStop check the manager for null before
     * adding or removing the listener.
     */
    private CastSessionManagerListener mCastSessionManagerListener;
    private SessionManager mCastSessionManager;


    TextView mBottomTV;

    FrameLayout16x9 mVideoBlockerView;
    /**
     * mVodOuterContainer and the other tablet-only views are looked up only when
     * R.bool.large_tablet is true, and stay null on phones.
     */
    RelativeLayout mVodOuterContainer;

    TextView mLockoutTv;
    RelativeLayout mLockoutTvWrapper;

    LinearLayout mWorkoutDetailsContainer;
    View mDivider;
    CardView mTabletCard;
    LinearLayout mWorkoutDetailsContainerTablet;
    View mFacebookContainer;

    View mTopBackdrop;

    private CastContext mCastContext;

    /**
     * Runs after onCreateView, so the view fields used here are already set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be assigned before setUpPlayerFragment, which commits its transaction through this
        // manager.
        mFragmentManager = getChildFragmentManager();

        mLockoutTv.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_key), null, null, null);

        // The player is attached now, so later updateUI calls can hand it workouts.
        setUpPlayerFragment();

        // UI should be hidden if user is missing Entitlements
        if (mEntitlements != null && !mUser.getEntitlements().containsAll(mEntitlements)) {
            // Hide UI
            mVideoBlockerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open up UpsellActivity
                    Intent intent = new Intent(getContext(), UpsellActivity.class);
                    startActivity(intent);
                    // slideup animation
                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out);
                }
            });
            // Runs only when the user lacks at least one required entitlement; an empty required
            // set passes containsAll, so nothing is hidden. mUser must be non-null here.
            mCountdownTimerContainer.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
            mBottomTV.setVisibility(View.GONE);
        }

        if ("play".equals("play")) {
            // The shared Cast session manager is kept here, and its listener is attached in
            // onStart and removed in onStop.
            mCastContext = CastContext.getSharedInstance(getActivity());
            mCastSessionManager = CastContext.getSharedInstance(getActivity()).getSessionManager();
            mCastSessionManagerListener = new CastSessionManagerListener();
        }

        // Show Modal if user has not subscribed to db365
        if (mEntitlements != null && !mEntitlements.contains("best_of_365") && !Utils.INSTANCE.isDB365WelcomeShown(getActivity())) {
            // The welcome dialog is shown only if the user lacks "best_of_365" and Utils reports
            // it was not shown before. It goes on the activity's fragment manager, not this
            // fragment's child manager.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            DB365DialogFragment dbWelcomeModal = new DB365DialogFragment();
            dbWelcomeModal.show(fragmentManager, "fragment_db_365_welcome");
        }

        // Moves the player from the on-demand episode to the on-air one. The button is made
        // visible only in updateUI's on-air branch, where mCurEpisode is non-null.
        mSwitchToLiveWorkoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlayerFragment.pausePlayback();
                mPlayerFragment.updateWorkout(Utils.INSTANCE.ConvertEpisodeToWorkout(mCurEpisode), mCurEpisode.getPlaylistUrl(), true);
                updateUI(true);
            }
        });

        mFacebookContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fbUrl = "https://www.facebook.com/groups/000000000000000";
                Uri url = Uri.parse(fbUrl);

                // Opens the group in the installed app when its package is found and enabled. If
                // the package is missing, NameNotFoundException is swallowed and the web URL is
                // kept.
                try {
                    ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    if (applicationInfo.enabled) {
                        url = Uri.parse("fb://facewebmodal/f?href=" + fbUrl);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                // ACTION_VIEW hands the chosen URI to whatever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers before requesting data, so a DB365DataUpdateEvent posted in response reaches
        // receiveDB365Data.
        BusProvider.getInstance().register(this);
        requestDB365Data();
        if (mCastSessionManager != null) {
            mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        }

        // Besides fixing the layout, this calls updateUI when an episode is already known, so the
        // countdown restarts after onStop cleared it.
        setViewConfigForOrientation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is read again so entitlements gained while away, e.g. through the upsell
        // screen, remove the lockout on return.
        mUser = Utils.INSTANCE.getUser(getContext());
        // Lockout and blocker show only when the user lacks at least one required entitlement.
        if (mLockoutTv != null && mVideoBlockerView != null && mEntitlements != null && !mUser.getEntitlements().containsAll(mEntitlements)) {
            mLockoutTvWrapper.setVisibility(View.VISIBLE);
            mVideoBlockerView.setVisibility(View.VISIBLE);
        } else {
            mLockoutTvWrapper.setVisibility(View.GONE);
            mVideoBlockerView.setVisibility(View.GONE);
        }
    }


    /**
     * Only finds the view references; the player and listeners are set up later in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_db365_phone, container, false);

        // Grab references to container and text views, and assign click handler after views are created
        mFacebookContainer = view.findViewById(R.id.db_365_fb_container);
        mWorkoutTitleTV = (TextView) view.findViewById(R.id.db365_workout_title_tv);
        mWorkoutDescriptionTV = (TextView) view.findViewById(R.id.db365_workout_description_tv);
        mBackgorundBlackout = view.findViewById(R.id.db365_vod_background_blackout);
        mVodContainer = (FrameLayout16x9) view.findViewById(R.id.vod_player_view);
        mWorkoutDetailsContainer = (LinearLayout) view.findViewById(R.id.db_365_content_wrapper);


        mCountdownTimerContainer = view.findViewById(R.id.db365_countdown_container);
        mCountdownTextTv = (TextView) view.findViewById(R.id.db365_countdown_tv);
        mCountdownTimeTv = (TextView) view.findViewById(R.id.db365_countdown_time_tv);
        mSwitchToLiveWorkoutBtn = (Button) view.findViewById(R.id.db_365_watch_now_btn);
        mDivider = view.findViewById(R.id.db365_divider);

        mBottomTV = (TextView) view.findViewById(R.id.db_365_bottom_tv);

        // Video Blocker
        mVideoBlockerView = (FrameLayout16x9) view.findViewById(R.id.vod_player_blocker_view);

        // For Tablets
        if (getResources().getBoolean(R.bool.large_tablet)) {
            mTopBackdrop = view.findViewById(R.id.db_365_top_backdrop);
            mTabletCard = (CardView) view.findViewById(R.id.db365_tablet_card);
            mWorkoutDetailsContainerTablet = (LinearLayout) view.findViewById(R.id.db_365_workout_content_wrapper_tablet);
            mVodOuterContainer = (RelativeLayout) view.findViewById(R.id.vod_player_view_container);
        }

        mLockoutTv = (TextView) view.findViewById(R.id.best_of_exclusive_content_tv);
        mLockoutTvWrapper = (RelativeLayout) view.findViewById(R.id.best_of_exclusive_content_wrapper);

        return view;
    }


    @Override
    public void onStop() {
        // Unregistered first, so no bus events reach the fragment while it is stopped.
        BusProvider.getInstance().unregister(this);
        if (mHandler != null) {
            // A null token removes every pending callback, which stops the countdown loop.
            mHandler.removeCallbacksAndMessages(null);
        }
        if(mCastSessionManager != null) {
            mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        }

        // Unfullscreen on stop if landscape
        BusProvider.getInstance().post(new ShouldBeFullscreenEvent(false));
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setViewConfigForOrientation();
    }

    /**
     * Rearranges the player and blocker for the current orientation, editing the player's existing
     * params in place.
     */
    private void setViewConfigForOrientation() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVodContainer.getLayoutParams();

        // Landscape: the player fills the height, is centred, and its BELOW anchor is cleared by
        // addRule with 0; the black backdrop fills the sides.
        if (isLandscape()) {
            Log.e(TAG, "onConfigurationChanged: Landscape");
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mBackgorundBlackout.setVisibility(View.VISIBLE);
        } else {
            Log.e(TAG, "onConfigurationChanged: Portrait");
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            mBackgorundBlackout.setVisibility(View.GONE);
            // Portrait: the centre rule is cleared and the player is anchored below the lockout
            // text if the entitlements contain "best_of_365", otherwise below the countdown.
            if (mEntitlements != null && mEntitlements.contains("best_of_365")) {
                params.addRule(RelativeLayout.BELOW, R.id.best_of_exclusive_content_tv);
                Log.e(TAG, "onConfigurationChanged: Below Lockout");
            } else {
                params.addRule(RelativeLayout.BELOW, R.id.db365_countdown_container);
                Log.e(TAG, "onConfigurationChanged: Below Count down");
            }
        }

        // Update for containers
        mVodContainer.setLayoutParams(params);
        // The same params instance goes to both views, so the blocker always covers the player
        // exactly.
        mVideoBlockerView.setLayoutParams(params);

        // UI should be updated if we have any Episodes
        if (mCurEpisode != null || mLastEpisode != null) {
            // Only with an on-air or last episode; otherwise there is nothing to show.
            updateUI(false);
        }
    }

    /**
     * Method to set up the Player Fragment
     */
    private void setUpPlayerFragment() {

        // Ensure Player Fragment
        if (mPlayerFragment == null && (mCurEpisode != null || mLastEpisode != null)) {

            // The player is on air if a current episode is found, otherwise it's offAir
            mPlayerFragment = PhonePlayerManagerFragment.Companion.newInstance(mCurEpisode != null ? Utils.INSTANCE.ConvertEpisodeToWorkout(mCurEpisode) : Utils.INSTANCE.ConvertEpisodeToWorkout(mLastEpisode), mCurEpisode != null, "365", null);
        }

        // set up the player fragment in the frame layout
        if (mPlayerFragment != null && !mPlayerFragment.isAdded()) {
            // Committed now, so the player is attached before updateUI hands it the episode.
            mFragmentManager.beginTransaction().replace(R.id.vod_player_view, mPlayerFragment, VOD_PLAYER_FRAG).commitNow();
        }
    }


    /**
     * Fullscreen toggle from the bus. Fresh params are built each time, so no rule from the
     * previous mode carries over.
     */
    @Subscribe
    public void visibilityChangedEvent(VisibilityChangedEvent event) {
        Log.e(TAG, "visibilityChangedEvent: ");

        RelativeLayout.LayoutParams playerParams;
        RelativeLayout.LayoutParams parentParams;

        // Fullscreen: the player fills the height and is centred. Otherwise it has full width and
        // sits below the lockout text or the countdown, by the same "best_of_365" test as the
        // portrait layout.
        if (event.isFullscreen()) {
            parentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            playerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (mEntitlements != null && mEntitlements.contains("best_of_365")) {
                playerParams.addRule(RelativeLayout.BELOW, R.id.best_of_exclusive_content_tv);
                parentParams.addRule(RelativeLayout.BELOW, R.id.best_of_exclusive_content_tv);
            } else {
                playerParams.addRule(RelativeLayout.BELOW, R.id.db365_countdown_container);
                parentParams.addRule(RelativeLayout.BELOW, R.id.db365_countdown_container);
            }
        }

        // Params for player and blocker container
        if (mVodOuterContainer != null) {
            // Only tablets have the outer container; on phones it is null and skipped.
            mVodOuterContainer.setLayoutParams(playerParams);
        }

        // Params for the player and blocker view
        mVodContainer.setLayoutParams(parentParams);
        mVideoBlockerView.setLayoutParams(parentParams);

    }

    /**
     * Picks one of three states: on-air when mCurEpisode is set, on-demand when only mLastEpisode
     * is set, else marks the player not ready.
     */
    private void updateUI(boolean isOnAir) {

        // Ensure that the player fragment is setup
        if (mPlayerFragment == null) {
            // With an episode present this creates the player. So whenever mCurEpisode is
            // non-null, mPlayerFragment is non-null in the on-air branch.
            setUpPlayerFragment();
        }


        if (mCurEpisode != null) {
            // OnAir state, either switch or update the workout on fragment
            mCountdownTimerContainer.setBackgroundColor(getResources().getColor(R.color.db_magma));
            mCountdownTimeTv.setVisibility(View.GONE);
            mCountdownTextTv.setText("On-Air");

            // Workout is of a different type and needs to be switched to the on air workout
            if (mPlayerFragment.getMWorkout() != null && !mPlayerFragment.getMWorkout().getId().equalsIgnoreCase(mCurEpisode.getUnifiedId()) && mPlayerFragment.isPlaying()) {

                mSwitchToLiveWorkoutBtn.setVisibility(View.VISIBLE);

            } else {
                // We're on-air, and the player fragment is on VOD but the episodes are the same, update the workout
                mSwitchToLiveWorkoutBtn.setVisibility(View.GONE);

                // Missing title or description shows as empty text rather than the previous
                // episode's.
                if (mCurEpisode.getTitle() != null) {
                    mWorkoutTitleTV.setText(mCurEpisode.getTitle());
                } else {
                    mWorkoutTitleTV.setText("");
                }
                if (mCurEpisode.getDescription() != null) {
                    mWorkoutDescriptionTV.setText(mCurEpisode.getDescription());
                } else {
                    mWorkoutDescriptionTV.setText("");
                }
                // Update workout if we have a player fragment to use
                if (mPlayerFragment != null) {
                    mPlayerFragment.updateWorkout(Utils.INSTANCE.ConvertEpisodeToWorkout(mCurEpisode), mCurEpisode.getPlaylistUrl(), true);
                }
            }
        } else if (mLastEpisode != null) {
            // VOD State, deal with the Countdown and episode UI
            mSwitchToLiveWorkoutBtn.setVisibility(View.GONE);
            // On-demand state: the switch button is hidden and the countdown bar uses the steel
            // colour.
            mCountdownTimerContainer.setBackgroundColor(getResources().getColor(R.color.db_steel));

            // Countdown is not gone unless the user has subscribed to db365
            if (mEntitlements == null || !mEntitlements.contains("best_of_365")) {
                // The countdown is forced visible only without "best_of_365"; with it, the
                // visibility is left as it was.
                mCountdownTimerContainer.setVisibility(View.VISIBLE);
            }

            mWorkoutTitleTV.setText(mLastEpisode.getTitle());
            mWorkoutDescriptionTV.setText(mLastEpisode.getDescription());

            // The countdown runs only when an upcoming episode starts within three hours; a start
            // already past also counts, and the runnable then handles it in its past-start branch.
            if (mUpcomingEpisode != null && isWithinThreeHours(mUpcomingEpisode.getScheduledStartTime())) {
                // The upcoming episode is within 3 hours, countdown timer should be shown
                mCountdownTextTv.setText(getString(R.string.db_365_next_workout));
                mCountdownTimeTv.setVisibility(View.VISIBLE);
                mHandler.post(updateTimerRunnable);
            } else {
                // We don't have an upcoming or it's not in 3 hours yet, show new workout
                mCountdownTextTv.setText(getString(R.string.db_365_new_workout));
                mCountdownTimeTv.setVisibility(View.GONE);
            }
            if (mPlayerFragment != null) {
                // We can update workout since player exists
                if (mLastEpisode.getState().equals("published")) {
                    mPlayerFragment.updateWorkout(Utils.INSTANCE.ConvertEpisodeToWorkout(mLastEpisode), mLastEpisode.getPlaylistUrl(), false);
                } else {
                    mPlayerFragment.setWorkoutReady(false);
                }
            }

        } else {
            // No on-air or last episode: the player, if it exists, is told no workout is ready.
            if(mPlayerFragment != null) {
                mPlayerFragment.setWorkoutReady(false);
            }
        }
    }


    /**
     * workoutStart is in seconds. Example: a start 7,200 s from now gives 7,200,000 ms, which is
     * below 10,800,000, so true; any past start gives a negative difference and is also true.
     */
    private boolean isWithinThreeHours(Long workoutStart) {
        Date currentDate = new Date();
        Long currentDateMilliseconds = currentDate.getTime();
        Long workoutStartInMilliseconds = workoutStart * 1000;

        return (workoutStartInMilliseconds - currentDateMilliseconds < THREE_HOURS_IN_MILLISECONDS ? true : false);
    }

    private boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false);
    }

    /**
     * Posts a RequestDB365DataEvent only when entitlements are null or lack "best_of_365".
     */
    public void requestDB365Data() {
        if (mEntitlements == null || !mEntitlements.contains("best_of_365")) {
            BusProvider.getInstance().post(new RequestDB365DataEvent());
        }
    }

    /**
     * Same entitlement guard as the request. The event replaces all three episodes, nulls
     * included, before the UI is redrawn.
     */
    @Subscribe
    public void receiveDB365Data(DB365DataUpdateEvent data) {
        if ((mEntitlements == null || !mEntitlements.contains("best_of_365")) && data != null) {
            mCurEpisode = data.getCurEpisode();
            mLastEpisode = data.getLastEpisode();
            mUpcomingEpisode = data.getUpcomingEpisode();
            updateUI(false);
        }
    }

    /**
     * Only session start and end redraw the UI; the other callbacks do nothing. onStart registers
     * the listener and onStop removes it.
     */
    private class CastSessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            updateUI(false);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {

        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            updateUI(false);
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
        public void onSessionSuspended(CastSession session, int error) {

        }
    }

}
