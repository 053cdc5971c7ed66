package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.NoNetworkEvent;
import com.torlavel.challenge.common.utils.Utils;

import retrofit2.Response;

/**
 * Sends one "complete" call per intent, for either a DB365 screening or a regular workout, on the
 * IntentService worker thread.
 */
public class CompletePlaylistService extends IntentService {

    private static final String TAG = CompletePlaylistService.class.getSimpleName();
    Handler mHandler;
    private SharedPreferences mPrefs;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public CompletePlaylistService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered for the service's whole lifetime; onDestroy unregisters it.
        BusProvider.getInstance().register(this);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Offline requests are dropped, not retried. Subscribers only learn of this through
        // NoNetworkEvent.
        if (!Utils.INSTANCE.isOnline(this)) {
            sendOtto(new NoNetworkEvent());
            return;
        }

        // "screeningId" wins when both extras are present. An intent with neither extra does
        // nothing.
        if (intent.hasExtra("screeningId")) {
            sendDB365CompleteAction(intent);
        } else if (intent.hasExtra("id")) { // Regular workouts.
            sendEpisodeCompleteAction(intent);
        }
    }

    public void sendOtto(final Object object) {
        // onHandleIntent runs on a worker thread. mHandler was created in onCreate on the main
        // thread, so events reach subscribers there.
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

    private Response sendDB365CompleteAction(Intent intent) {
        String screeningTimestamp = intent.getStringExtra("screeningId");
        // A missing timecode is sent as -1. The returned response is ignored by onHandleIntent.
        int timecode = intent.getIntExtra("timecode", -1);
        return TorlaVel.completeDB365Video(this, screeningTimestamp, timecode);
    }

    private Response sendEpisodeCompleteAction(Intent intent) {
        String id = intent.getStringExtra("id");
        int timecode = intent.getIntExtra("timecode", -1);
        return TorlaVel.completeWorkout(this, id, timecode);
    }
}
