/*
 * Handles each intent on the IntentService worker thread: if the device is online and the stored
 * user is an active subscriber, it sends a timecode update through TorlaVel for either a screening
 * or a workout. When offline it posts a NoNetworkEvent and stops. The service registers with the
 * event bus in onCreate and unregisters in onDestroy. The handler and preferences are also set up
 * in onCreate, so both are ready before any intent is handled.
 */
package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.NoNetworkEvent;
import com.torlavel.challenge.common.utils.Utils;

import retrofit2.Response;

/**
 * Pushes the current workout or DB365 screening timecode to the server.
 */
public class UpdateTimecodeService extends IntentService {

    private static final String TAG = UpdateTimecodeService.class.getSimpleName();

    Handler mHandler;
    private SharedPreferences mPrefs;

    public UpdateTimecodeService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so this handler posts to the main
        // looper even though onHandleIntent runs on a worker thread.
        mHandler = new Handler();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!Utils.INSTANCE.isOnline(this)) {
            Log.e(TAG, "No network, aborting");
            sendOtto(new NoNetworkEvent());
            return;
        }

        User user = Utils.INSTANCE.getUser(mPrefs);
        if ((user != null && user.isActiveSubscriber())) {
            // An intent carrying both extras is treated as a screening update, and one with
            // neither extra sends nothing.
            if (intent.hasExtra("screeningId")) {
                sendDB365UpdateTimecodeAction(intent);
            } else if (intent.hasExtra("id")) {
                sendWorkoutUpdateTimecodeAction(intent);
            }
        } else {
            Log.e(TAG, "no auth cookie so returning.");
        }
    }

    /**
     * All our otto events need to be posted on the main thread
     * to prevent cross thread calls. This posts any object
     * on the main handler thread.
     */
    public void sendOtto(final Object obj) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(obj);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    private Response sendDB365UpdateTimecodeAction(Intent intent) {
        // Here and in the workout variant, a missing "timecode" extra is sent as 0.
        return TorlaVel.updateDB365Timecode(this,
                intent.getStringExtra("screeningId"),
                intent.getIntExtra("timecode", 0));
    }

    private Response sendWorkoutUpdateTimecodeAction(Intent intent) {
        return TorlaVel.updateWorkoutTimecode(this,
                intent.getStringExtra("id"),
                intent.getIntExtra("timecode", 0));
    }
}
