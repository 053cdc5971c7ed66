package com.torlavel.challenge.common.db365;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.BestOf365Episode;
import com.torlavel.challenge.common.model.DB365Episodes;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.DB365DataUpdateEvent;
import com.torlavel.challenge.common.otto.RequestDB365DataEvent;
import com.torlavel.challenge.common.otto.SubscribeToChannelsEvent;
import com.torlavel.challenge.common.otto.UpdateDB365DataEvent;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started service that keeps the DB365 schedule. It fetches GET /api/v1/episodes/schedule when
 * started and again on each RequestDB365DataEvent or UpdateDB365DataEvent, then posts the
 * current, last and upcoming episodes as a DB365DataUpdateEvent and the episodes' live rooms as a
 * SubscribeToChannelsEvent, so Skynet relays their episode messages.
 */
public class Db365Service extends Service {

	private final String TAG = getClass().getSimpleName();

	public static Intent newIntent(Context context) {
		return new Intent(context, Db365Service.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BusProvider.getInstance().register(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each session start fetches the schedule again.
		requestSchedule();
		// Not restarted by the system if it is killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Subscribe
	public void requestDB365Data(RequestDB365DataEvent event) {
		requestSchedule();
	}

	@Subscribe
	public void updateDB365Data(UpdateDB365DataEvent event) {
		requestSchedule();
	}

	/**
	 * Retrofit calls back on the main thread, so the events are posted there.
	 */
	private void requestSchedule() {
		TorlaVel.getDB365EpisodeInfo(this, new Callback<DB365Episodes>() {
			@Override
			public void onResponse(Call<DB365Episodes> call, Response<DB365Episodes> response) {
				if (response.isSuccessful() && response.body() != null) {
					DB365Episodes episodes = response.body();
					BusProvider.getInstance().post(new DB365DataUpdateEvent(episodes.getCurrentEpisode(),
							episodes.getLastEpisode(), episodes.getUpcomingEpisode()));
					BusProvider.getInstance().post(new SubscribeToChannelsEvent(getLiveRooms(episodes)));
				} else {
					Log.e(TAG, "Schedule request failed: " + response.code());
				}
			}

			@Override
			public void onFailure(Call<DB365Episodes> call, Throwable t) {
				Log.e(TAG, "Schedule request failed", t);
			}
		});
	}

	/**
	 * Episodes without a live screening room are skipped.
	 */
	private static Set<String> getLiveRooms(DB365Episodes episodes) {
		Set<String> rooms = new HashSet<>();
		BestOf365Episode[] all = {episodes.getCurrentEpisode(), episodes.getLastEpisode(),
				episodes.getUpcomingEpisode()};
		for (BestOf365Episode episode : all) {
			if (episode != null && episode.getLiveScreeningRoom() != null) {
				rooms.add(episode.getSkynetLiveScreeningRoom());
			}
		}
		return rooms;
	}
}
