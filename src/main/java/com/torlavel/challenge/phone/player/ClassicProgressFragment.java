/*
 * Shows a countdown clock and a progress bar for the current segment of a workout video, driven by
 * a media session. onActivityCreated connects a MediaControllerCompat to the given session token
 * and requests the workout's video events through TorlaVel. A successful response is filtered to
 * exercise segments and challenges, sorted by start time, and starts a handler loop. Every 32 ms
 * the loop reads the duration and position from the controller and updates the view. The position
 * selects the current event, whose timer range fills the bar and whose type and titles set the
 * labels. The root view is set to GONE when there is no slug, the request fails or no events
 * remain.
 */
package com.torlavel.challenge.phone.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.VideoEvent;
import com.torlavel.challenge.common.view.PlayerProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClassicProgressFragment extends Fragment {

    private static final String WORKOUT_ID_KEY = "workout_id_key";
    private static final String TOKEN_KEY = "token_key";
    /**
     * Delay in milliseconds between progress refreshes, about 30 per second.
     */
    private static final int UPDATE_TIME = 32;
    private static final int MILLISECONDS_IN_A_SECOND = 1000;
    private static final int MILLISECONDS_IN_A_MINUTE = MILLISECONDS_IN_A_SECOND * 60;

    PlayerProgressView mProgressView;
    View mView;
    private String mWorkoutSlug;
    /**
     * Events sorted ascending by start time in seconds; mCurrentEventPosition caches the index of
     * the last matched event and is -1 before any match.
     */
    private List<VideoEvent> mEvents;
    private int mCurrentEventPosition = -1;
    /**
     * A Handler built with no arguments uses the Looper of the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdateProgressRunnable;
    private MediaControllerCompat mMediaController;
    private MediaSessionCompat.Token mToken;
    private MediaControllerCompat.Callback mMediaControllerCallback;


    public static ClassicProgressFragment newInstance(String workoutId, MediaSessionCompat.Token token) {
        ClassicProgressFragment fragment = new ClassicProgressFragment();
        Bundle args = new Bundle();
        args.putString(WORKOUT_ID_KEY, workoutId);
        args.putParcelable(TOKEN_KEY, token);
        fragment.setArguments(args);
        return fragment;
    }
    public ClassicProgressFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWorkoutSlug = getArguments().getString(WORKOUT_ID_KEY);
            mToken = getArguments().getParcelable(TOKEN_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_classic_progress, container, false);
        mProgressView = mView.findViewById(R.id.frag_player_progress_view);
        return mView;
    }

    /**
     * If the controller cannot be created, the RemoteException is only printed. mMediaController
     * then stays null and updateProgressView does nothing, but the events are still loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mMediaController = new MediaControllerCompat(getActivity(), mToken);
            mMediaControllerCallback = createMediaControllerCallback();
            mMediaController.registerCallback(mMediaControllerCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        loadWorkoutEvents();
    }

    /**
     * Restarts the loop only after returning from onStop; the first start comes from the events
     * response.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mUpdateProgressRunnable != null && mEvents != null && mEvents.size() > 0) {
            initUpdateProgressRunnable();
        }
    }

    /**
     * Unregisters the callback so that metadata changes no longer update the view after it is
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        if (mMediaController != null && mMediaControllerCallback != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
            mMediaControllerCallback = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the update loop. It is started again by onStart once events are loaded.
        if (mUpdateProgressRunnable != null) {
            mHandler.removeCallbacks(mUpdateProgressRunnable);
        }
    }

    /**
     * The runnable reschedules itself. Each run updates the view and calls back here, which
     * removes any pending post before posting again after 32 ms, so at most one run is queued at a
     * time.
     */
    private void initUpdateProgressRunnable() {
        if (mUpdateProgressRunnable == null) {
            mUpdateProgressRunnable = new Runnable() {
                @Override
                public void run () {
                    updateProgressView();
                    initUpdateProgressRunnable();
                }
            };
        }
        mHandler.removeCallbacks(mUpdateProgressRunnable);
        mHandler.postDelayed(mUpdateProgressRunnable, UPDATE_TIME);
    }

    /**
     * Runs only when the controller has a playback state and metadata that includes a duration;
     * both values are milliseconds narrowed to int.
     */
    private void updateProgressView() {
        if (mMediaController != null && mMediaController.getPlaybackState() != null &&
                mMediaController.getMetadata() != null && mMediaController.getMetadata()
                .containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)){

            updateCountdownTimer(
                    (int) mMediaController.getMetadata()
                            .getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                    (int) mMediaController.getPlaybackState().getPosition());
            updateProgressBar((int) mMediaController.getPlaybackState().getPosition());
        }
    }

    /**
     * Example: total 185000 and current 60000 leave 125000 ms, which gives minutes 2, seconds 5
     * and the text "2:05". Past the end the difference is negative. Integer division truncates
     * toward zero, so -1500 gives minutes 0 and seconds -1, which is clamped to "0:00".
     */
    private void updateCountdownTimer(int total, int current) {
        int minutes = (total - current) / MILLISECONDS_IN_A_MINUTE;
        int seconds = ((total - current) % MILLISECONDS_IN_A_MINUTE) / MILLISECONDS_IN_A_SECOND;
        if (seconds < 0)
            seconds = 0;
        if (minutes < 0 )
            minutes = 0;
        String countDown = String.format("%d:%02d", minutes, seconds);
        mProgressView.setClockText(countDown);
    }

    /**
     * Event timers are in seconds and are scaled to milliseconds. Example: timerStart 10, timerEnd
     * 40 and position 25000 give (25000-10000)/30000 = 0.5. The bar is hidden when no event covers
     * the position or the event has no param.
     */
    private void updateProgressBar(int playerTimeCode) {
        if (mEvents != null && mEvents.size() > 0) {
            VideoEvent currentEvent = getCurrentEvent(playerTimeCode);
            if (currentEvent != null && currentEvent.getParam() != null) {
                double progress = ((double) ((playerTimeCode - currentEvent.getParam().getTimerStart() * 1000))/
                        (double)((currentEvent.getParam().getTimerEnd() - currentEvent.getParam().getTimerStart()) * 1000));
                mProgressView.setProgress((float)progress);
                mProgressView.showProgressBar(true);
            }
            else
                mProgressView.showProgressBar(false);
        }
    }

    /**
     * Each event covers the half-open range [start*1000, (start+duration)*1000) in milliseconds.
     * The cached event is checked first; otherwise a scan picks the first event that covers the
     * position and caches its index. Example: events (start 0, duration 30) and (start 45,
     * duration 20) at position 40000: the first has ended and the second starts at 45000, so the
     * result is null.
     */
    private VideoEvent getCurrentEvent(int playerTimeCode) {
        VideoEvent currentEvent = null;
        if (mCurrentEventPosition > -1)
            currentEvent = mEvents.get(mCurrentEventPosition);

        if (currentEvent != null &&
                playerTimeCode  >= (currentEvent.getStartTimeCode() * 1000) &&
                playerTimeCode < (currentEvent.getStartTimeCode() +
                        currentEvent.getDuration()) * 1000 ) {
            return currentEvent;
        }
        else {
            // Events are sorted by start time, so stop at the first one that starts later
            for (int i = 0; i< mEvents.size(); i++) {
                if (playerTimeCode >= mEvents.get(i).getStartTimeCode() * 1000 ) {
                    if (playerTimeCode < ( mEvents.get(i).getStartTimeCode() +
                            mEvents.get(i).getDuration()) * 1000 ) {
                        // Labels change only when the scan finds an event, not on every tick that
                        // stays inside the cached one.
                        currentEventChanged(mEvents.get(i));
                        mCurrentEventPosition = i;
                        return mEvents.get(i);
                    }
                }
                else
                    return null;
            }
        }
        return null;
    }

    /**
     * A "challenge" type, matched ignoring case, turns on challenge mode. A non-empty section gets
     * a colon, so "Warm up" becomes "Warm up:". An empty or null section is passed as it is, and
     * an event with no param clears the section title.
     */
    private void currentEventChanged(VideoEvent event) {
        if (event.getEventType().equalsIgnoreCase("challenge"))
            mProgressView.setChallengeMode(true);
        else
            mProgressView.setChallengeMode(false);

        mProgressView.setWorkoutTitle(event.getTitle());
        if (event.getParam() != null) {
            if (!TextUtils.isEmpty(event.getParam().getSection()))
                mProgressView.setSectionTitle(event.getParam().getSection() + ":");
            else
                mProgressView.setSectionTitle(event.getParam().getSection());
        }
        else
            mProgressView.setSectionTitle("");
    }

    private void loadWorkoutEvents() {
        if (!TextUtils.isEmpty(mWorkoutSlug)) {
            TorlaVel.getVideoEventsAsync(getActivity(), mWorkoutSlug, new Callback<List<VideoEvent>>() {
                @Override
                public void onResponse(Call<List<VideoEvent>> call, Response<List<VideoEvent>> response) {
                    if (response != null && response.isSuccessful()) {
                        mEvents = filterEvents(response.body());

                        // An empty list sets the root view to GONE; the sort and the loop start
                        // below still run.
                        if(mEvents.size() < 1) {
                            hideFragment();
                        }

                        Collections.sort(mEvents, new Comparator<VideoEvent>() {
                            @Override
                            public int compare(VideoEvent videoEvent, VideoEvent videoEvent2) {
                                // Subtraction of start times in seconds gives the ascending order
                                // that the early stop in getCurrentEvent depends on.
                                return videoEvent.getStartTimeCode() - videoEvent2.getStartTimeCode();
                            }
                        });

                        if (mEvents != null)
                            mProgressView.setVisibility(View.VISIBLE);
                        initUpdateProgressRunnable();
                    }
                }

                @Override
                public void onFailure(Call<List<VideoEvent>> call, Throwable t) {
                    hideFragment();
                }
            });
        }
        else {
            hideFragment();
        }
    }

    /**
     * Keeps only "exercise_segment" and "challenge" events, ignoring case. A null or empty input
     * gives an empty list rather than null, so onResponse can always read its size.
     */
    private List<VideoEvent> filterEvents(List<VideoEvent> events) {
        List<VideoEvent> filteredEvents = new ArrayList<>();
        if (events != null && events.size() > 0) {
            for (VideoEvent event : events) {
                if (event.getEventType().equalsIgnoreCase("exercise_segment") ||
                        event.getEventType().equalsIgnoreCase("challenge"))
                    filteredEvents.add(event);
            }
        }
        return filteredEvents;
    }

    /**
     * Stops the loop and sets the root view to GONE. onStart can restart the loop later if events
     * exist.
     */
    private void hideFragment() {
        if (mUpdateProgressRunnable != null) {
            mHandler.removeCallbacks(mUpdateProgressRunnable);
        }
        if (mView != null) {
            mView.setVisibility(View.GONE);
        }
    }

    public MediaControllerCompat.Callback createMediaControllerCallback() {
        return new MediaControllerCallback();
    }

    /**
     * A metadata change, such as a new duration, triggers an immediate refresh instead of waiting
     * for the next tick.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            updateProgressView();
        }
    }
}
