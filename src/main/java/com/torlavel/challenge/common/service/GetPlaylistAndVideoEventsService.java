/*
 * Fetches the user's playlist and the video events for its workout video on the IntentService
 * worker thread, then reports the results on the event bus. It stops early when offline, posting a
 * no-network event, and silently when there is no active subscriber. A failed playlist fetch posts
 * a playlist error. Otherwise it posts the playlist, finds the first workout session and requests
 * that video's events, posting them or an error. All posts go through a Handler created on the
 * main thread.
 */
package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.api.TorlaVelResponse;
import com.torlavel.challenge.common.model.Playlist;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.VideoEvent;
import com.torlavel.challenge.common.model.VideoSession;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.NoNetworkEvent;
import com.torlavel.challenge.common.otto.PlaylistErrorEvent;
import com.torlavel.challenge.common.otto.PlaylistEvent;
import com.torlavel.challenge.common.otto.VideoEventsErrorEvent;
import com.torlavel.challenge.common.otto.VideoEventsEvent;
import com.torlavel.challenge.common.utils.Utils;

import java.util.List;

import retrofit2.Response;

public class GetPlaylistAndVideoEventsService extends IntentService {

    private static final String TAG = GetPlaylistAndVideoEventsService.class.getSimpleName();

    Handler mHandler;
    /**
     * Shared between onHandleIntent and getWorkoutVideoSession: it counts the sessions skipped
     * before the workout one.
     */
    int mSegment;
    private SharedPreferences mPrefs;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public GetPlaylistAndVideoEventsService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate on the main thread, so the runnables posted by sendOtto run there
        // rather than on the worker thread.
        mHandler = new Handler();;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!Utils.INSTANCE.isOnline(this)) {
            Log.d(TAG, "No network, aborting");
            sendOtto(new NoNetworkEvent());
            return;
        }

        User user = Utils.INSTANCE.getUser(mPrefs);
        if (user == null || !user.isActiveSubscriber()) {
            Log.d(TAG, "User not subscriber so don't bother with playlist selection.");
            return;
        }

        TorlaVelResponse dbRes = null;
        dbRes = TorlaVel.getPlaylist(this, 0);
        // Keeping -1 when no response came back makes the range check below treat a null result as
        // an error.
        int statusCode = -1;
        if (dbRes != null) {
            statusCode = dbRes.getResponse().getStatusLine().getStatusCode();
        }

        // Only 2xx counts as success; for example, 204 passes, while 304 or the -1 default posts
        // PlaylistErrorEvent.
        if (statusCode < 200 || statusCode >= 300) {
            sendOtto(new PlaylistErrorEvent());
        } else {
            Playlist playlist = Utils.INSTANCE.parsePlaylistJson(dbRes.getStrData());
            sendOtto(new PlaylistEvent(playlist));

            // Index of the workout video within the playlist's sessions.
            mSegment = 0;
            // getWorkoutVideoSession increments mSegment for each non-workout session, so the
            // reset must come first. For example, sessions [intro, workout] leave mSegment at 1.
            VideoSession workoutVideo = getWorkoutVideoSession(playlist.getVideoSessions());
            if (workoutVideo == null) {
                sendOtto(new VideoEventsErrorEvent());
                return;
            }
            // Indexing by mSegment picks the same session that was just found.
            Response<List<VideoEvent>> eventsResponse = TorlaVel.getVideoEvents(this, playlist.getVideoSessions()[mSegment].getWorkoutVideo().getCachedSlug());
            // A null response falls through to the else branch and posts nothing, so subscribers
            // get neither events nor an error.
            if (eventsResponse != null && !eventsResponse.isSuccessful()) {
                if (eventsResponse != null) {
                    eventsResponse.code();
                }
                sendOtto(new VideoEventsErrorEvent());
            } else {
                if (eventsResponse != null) {
                    List<VideoEvent> videoEvents = eventsResponse.body();
                    sendOtto(new VideoEventsEvent(videoEvents));
                }
            }
        }
    }

    /**
     * Returns the first session flagged as a workout video, advancing mSegment past each earlier
     * session. If none is flagged, it returns null, and mSegment ends equal to the array length.
     */
    private VideoSession getWorkoutVideoSession(VideoSession[] videoSessions) {
        for (VideoSession videoSession : videoSessions) {
            if (videoSession.isWorkoutVideo()) {
                return videoSession;
            } else {
                mSegment++;
            }
        }

        return null;
    }

    /**
     * Bus posts are sent to the main thread through mHandler.
     */
    public void sendOtto(final Object object) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(object);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }
}
