package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.BestOf365Episode;
import com.torlavel.challenge.common.otto.BestOf365SyncFinishedEvent;
import com.torlavel.challenge.common.otto.BusProvider;

import java.util.List;

import retrofit2.Response;

/**
 * Fetches the Best of 365 episodes and signals on the bus when the fetch succeeds.
 */
public class GetBestOf365Service extends IntentService {

	Handler mHandler;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public GetBestOf365Service() {
		super("GetBestOf365Service");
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
		// A null intent does nothing.
		if (intent != null) {
			PreferenceManager.getDefaultSharedPreferences(this);

			Response<List<BestOf365Episode>> response = TorlaVel.getBestOfDB365Episodes(this);
			if (response != null && response.isSuccessful()) {
				// The fetched list is not passed on; subscribers only get the finished signal.
				// Nothing is posted when the request fails or returns null.
				List<BestOf365Episode> favorites = response.body();

				// mHandler was created on the main thread in onCreate, so subscribers run there
				// instead of on the worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Tell subscribers that syncing is done.
						BusProvider.getInstance().post(new BestOf365SyncFinishedEvent());
					}
				});
			}
		}
	}
}
