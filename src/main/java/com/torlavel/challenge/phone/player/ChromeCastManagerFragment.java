/*
 * Prepares a Cast media item and a JSON payload for one workout, and loads them on a connected
 * Cast receiver when a SetUpRemoteMediaEvent arrives on the Otto bus. onCreate rebuilds the
 * workout from its Gson JSON argument and builds both the media item and the payload once.
 * onActivityCreated reads the current session from the shared CastContext and picks LOCAL or
 * REMOTE from it. Between onStart and onStop the fragment is registered on the bus and with a
 * session listener that keeps mCastSession and the location in step as sessions start and end. If
 * onActivityCreated has not run, mCastSession is null and every load request is skipped.
 */
package com.torlavel.challenge.phone.player;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.utils.CastUtils;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.otto.SetUpRemoteMediaEvent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeCastManagerFragment extends Fragment {

    /**
     * Argument keys: the workout travels as a Gson JSON string and the playback URL as a plain
     * string.
     */
    private static final String WORKOUT_KEY = "workout_key";
    private static final String WORKOUT_URL_KEY = "workout_url_key";

    Workout mWorkout;
    String mPlaybackUrl;
    MediaInfo mSelectedMedia;
    private SessionManager mCastSessionManager;
    private CastSession mCastSession;
    PlaybackLocation mLocation;
    private CastSessionManagerListener mCastSessionManagerListener;

    JSONObject mCustomData;

    /**
     * Serializes the workout with Gson so that onCreate can rebuild it with fromJson from the same
     * key.
     */
    public static ChromeCastManagerFragment newInstance(Workout workout, String workoutPlaybackUrl) {
        ChromeCastManagerFragment fragment = new ChromeCastManagerFragment();
        Bundle args = new Bundle();
        args.putString(WORKOUT_KEY, new Gson().toJson(workout));
        args.putString(WORKOUT_URL_KEY, workoutPlaybackUrl);
        fragment.setArguments(args);
        return fragment;
    }
    public ChromeCastManagerFragment() {

    }

    /**
     * The media item and the payload are built only when a workout was restored; otherwise both
     * fields stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(WORKOUT_KEY)) {
                mWorkout = new Gson().fromJson(getArguments().getString(WORKOUT_KEY), Workout.class);
            }
            if (getArguments().containsKey(WORKOUT_URL_KEY)) {
                mPlaybackUrl = getArguments().getString(WORKOUT_URL_KEY);
            }
        }
        if (mWorkout != null) {
            mSelectedMedia = buildMediaInfo(mWorkout, mPlaybackUrl);
            mCustomData = buildCustomData(mWorkout);
        }

    }

    /**
     * The session manager is taken from the activity's CastContext here. onStart adds the session
     * listener only once this field is set. A session that is connected or still connecting counts
     * as REMOTE.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if ("play".equals("play")) {
            mCastSessionManager = CastContext.getSharedInstance(getActivity()).getSessionManager();
            mCastSession = mCastSessionManager.getCurrentCastSession();
            mCastSessionManagerListener = new CastSessionManagerListener();

            if ((mCastSession != null) && (mCastSession.isConnected() || mCastSession.isConnecting())) {
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            } else {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
            }
        }
    }

    /**
     * While registered on the bus, setUpRemoteMedia receives events; unregistering in onStop ends
     * that.
     */
    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
        if (mCastSessionManager != null)
            mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
    }
    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
        if (mCastSessionManager != null)
            mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);

    }

    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
    }

    /**
     * Builds an object of the form {"payload": {...}}. loadRemoteMedia later reads
     * workout_video_id back from the receiver's copy of this payload. On a JSONException it
     * returns null, so mCustomData can be null.
     */
    private JSONObject buildCustomData (Workout workout) {
        JSONObject customData = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            User user = Utils.INSTANCE.getUser(getContext());
            // The auth token is looked up in the user's token map under the authorization key
            // constant.
            data.put("chromecast_auth_token", user.getTokens().get(User.Companion.getTOKEN_AUTHORIZATION_KEY()));
            data.put("workout_title", workout.getTitle());
            data.put("workout_video_id", workout.getId());
            data.put("user_name", user.getUsername());
            data.put("type", workout.getSubtype());
            customData.put("payload", data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return customData;
    }

    /**
     * The album name is "365" unless a track saved in the default preferences for this workout's
     * code has a non-empty title. The cover image URL is passed for both image arguments.
     */
    private MediaInfo buildMediaInfo(Workout workout, String workoutUrl) {
        Track currentTrack = Utils.INSTANCE.getTrackForWorkoutByWorkoutCode(PreferenceManager
                .getDefaultSharedPreferences(getActivity()), workout.getCode());

        String albumName = "365";
        if (currentTrack != null && !TextUtils.isEmpty(currentTrack.getTitle())) {
            albumName = currentTrack.getTitle();
        }

        return CastUtils.buildMediaInfo(
                workout.getTitle(),
                albumName,
                workout.getShortDescription(),
                workoutUrl,
                workout.getImages().get(Workout.Companion.getCOVER_IMAGE()),
                workout.getImages().get(Workout.Companion.getCOVER_IMAGE()),
                0,
                null,
                Utils.INSTANCE.getUser(getActivity()).getEmail(), false);
    }

    /**
     * A workout carried by the event replaces mWorkout, whose id decides whether the receiver
     * needs a new load. The event position becomes the play position, and autoplay is always on.
     */
    @Subscribe
    public void setUpRemoteMedia(SetUpRemoteMediaEvent event) {
        if (event.getWorkout() != null) {
            mWorkout = event.getWorkout();
        }
        loadRemoteMedia(event.getPosition(), true, mCustomData);
    }

    /**
     * Returns without doing anything when no session is held.
     */
    private void loadRemoteMedia(int position, boolean autoPlay, JSONObject customData) {
        if (mCastSession == null) {
            return;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        try {
            // Only load when the receiver is not already playing this workout
            if (remoteMediaClient.getMediaInfo() == null || remoteMediaClient.getMediaInfo().getCustomData() == null ||
                    remoteMediaClient.getMediaInfo().getCustomData().optJSONObject("payload") == null ||
                    !remoteMediaClient.getMediaInfo().getCustomData().optJSONObject("payload")
                    .optString("workout_video_id").equalsIgnoreCase(mWorkout.getId())) {
                // Example: if the receiver's payload has a workout_video_id equal to mWorkout's
                // id, ignoring case, nothing is loaded. Any other media, or media with no payload,
                // causes a load at the given position (Cast play positions are in milliseconds).
                remoteMediaClient.load(mSelectedMedia, new MediaLoadOptions.Builder()
                        .setAutoplay(autoPlay)
                        .setPlayPosition(position)
                        .setCustomData(customData)
                        .build());
            }
        } catch (Exception e) {
            // Any exception, such as one from load, is logged and ends the call
            // without a load.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Only session start and session end change state; the other callbacks do nothing.
     */
    private class CastSessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // With the session cleared, later loadRemoteMedia calls return early until a new
            // session starts.
            mCastSession = null;
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // Reads the current session from the manager rather than using the callback argument.
            mCastSession = mCastSessionManager.getCurrentCastSession();
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        }

        @Override
        public void onSessionStarting(CastSession session) {}

        @Override
        public void onSessionStartFailed(CastSession session, int error) {}

        @Override
        public void onSessionEnding(CastSession session) {}

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {}

        @Override
        public void onSessionSuspended(CastSession session, int reason) {}

    }

    /**
     * LOCAL means play on the device; REMOTE means a Cast session is connected or connecting.
     */
    private enum PlaybackLocation {
        LOCAL,
        REMOTE
    }
}
