package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.torlavel.challenge.common.api.BlockingRestClient;
import com.torlavel.challenge.common.api.TorlaVelResponse;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;

import java.io.IOException;

/**
 * Posts one tracking-event JSON body per intent to the tracking URL, synchronously on the worker
 * thread.
 */
public class PostTrackingEventService extends IntentService {

    private static final String TAG = PostTrackingEventService.class.getSimpleName();
    Handler mHandler;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public PostTrackingEventService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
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
        if (!Utils.INSTANCE.isOnline(this)) {
            // Offline is reported by a plain "SYNC_NO_NETWORK" broadcast, not on the bus. The
            // event is dropped, not queued.
            sendBroadcast(new Intent("SYNC_NO_NETWORK"));
            return;
        }

        String json = intent.getStringExtra("json");
        // A null or empty "json" extra sends nothing.
        if (!TextUtils.isEmpty(json)) {
            try {
                TorlaVelResponse response = BlockingRestClient.doPost(this, Constants.getInstance().trackingEventUrl(), json);
                if (response != null)
                    response.getResponse().getStatusLine().getStatusCode();
            } catch (IOException e) {
                // An IOException is only printed, and that event is not sent again.
                e.printStackTrace();
            }
        }
    }
}
