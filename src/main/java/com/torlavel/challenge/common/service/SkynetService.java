/*
 * Keeps a FayeClient push connection open for active subscribers and relays app events to it. On
 * create, foreground or cast start, GetSkynetUrlsTask registers with the API in the background,
 * then builds a client for the returned endpoint on the main thread. connectedToServer subscribes
 * the returned channels plus any extra program channels, announces the device and starts a
 * keep-alive loop. Bus events become device, playback and quality-of-service messages sent on
 * named channels. The connection is torn down on background (unless casting plays), logout and
 * destroy; login restarts registration.
 */
package com.torlavel.challenge.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.SkynetDevicesMessage;
import com.torlavel.challenge.common.model.SkynetKeepAliveMessage;
import com.torlavel.challenge.common.model.SkynetPlaybackMessage;
import com.torlavel.challenge.common.model.SkynetUrls;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.VideoQualityOfServiceMessage;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.SkynetDeviceMessageEvent;
import com.torlavel.challenge.common.otto.SkynetPlaybackMessageEvent;
import com.torlavel.challenge.common.otto.SkynetQualityOfServiceMessageEvent;
import com.torlavel.challenge.common.otto.SubscribeToChannelsEvent;
import com.torlavel.challenge.common.otto.UpdateDB365DataEvent;
import com.torlavel.challenge.common.otto.UserLoginEvent;
import com.torlavel.challenge.common.otto.UserLogoutEvent;
import com.torlavel.challenge.common.skynet.FayeClient;
import com.torlavel.challenge.common.utils.CastUtils;
import com.torlavel.challenge.common.utils.Foreground;
import com.torlavel.challenge.common.utils.Utils;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SkynetService extends Service implements FayeClient.FayeListener, Foreground.Listener {

	public final String TAG = this.getClass().getSimpleName();

	/**
	 * Milliseconds between keep-alive messages, and also the delay before the first one after
	 * connecting.
	 */
	private static final int KEEP_ALIVE_TIME_DELAY = 5000;

	FayeClient mClient;
	SkynetUrls mSkynetUrls;
	User mUser;
	String mAndroidId;
	SharedPreferences mPrefs;
	/**
	 * Last device message built; it suppresses repeated state updates and is embedded in every
	 * keep-alive.
	 */
	SkynetDevicesMessage mLastDeviceMessage;

	GetSkynetUrlsTask mGetSkynetUrlsTask;
	/**
	 * Set true only by connectedToServer and false by disconnectedFromServer or failure; guards
	 * reconnects and subscriptions.
	 */
	boolean mclientIsConnected=false;
	private SessionManagerListener<CastSession> mCastSessionManagerListener;
	private SessionManager mCastSessionManager;

	Handler mHandler;

	private CastContext mCastContext;

	/**
	 * Extra channel ids from SubscribeToChannelsEvent, re-subscribed on every (re)connect.
	 */
	Set<String> mDb365Channels;

	public static Intent newIntent(Context packageContext){
		Intent i = new Intent(packageContext, SkynetService.class);
		return i;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		mDb365Channels = new HashSet<>();
	    mAndroidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    mUser = Utils.INSTANCE.getUser(mPrefs);
		// Registration starts only for an active subscriber; otherwise the connection waits for
		// onBecameForeground, a cast session or a login event.
		if(mUser != null && mUser.isActiveSubscriber()){
			mGetSkynetUrlsTask = new GetSkynetUrlsTask();
			mGetSkynetUrlsTask.execute();
		}
	    // Created on the main thread, so keep-alives and bus posts run there; onPostExecute also
	    // runs on the main thread and cannot start until onCreate returns.
	    mHandler = new Handler();

	    BusProvider.getInstance().register(this);
		listenerBinding = Foreground.get(getApplication()).addListener(this);

		int isFireTv;

		isFireTv =
				GoogleApiAvailability.getInstance()
						.isGooglePlayServicesAvailable(this);

		// Cast listening is set up only when Play Services reports SUCCESS; otherwise
		// mCastSessionManager stays null, which onDestroy checks.
		if ("phone".equalsIgnoreCase("phone") &&
				"play".equals("play") &&
				isFireTv == ConnectionResult.SUCCESS) {
			mCastContext=CastContext.getSharedInstance(this);
			mCastSessionManager=mCastContext.getSessionManager();
			mCastSessionManagerListener=new CastSessionManagerListener();
			mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
		}
	}

	private Foreground.Binding listenerBinding;

	@Override
	public void onDestroy(){
		// Unregistering first stops bus events from triggering sends while the connection is torn
		// down.
		BusProvider.getInstance().unregister(this);

		if(mGetSkynetUrlsTask != null){
			// A cancelled AsyncTask skips onPostExecute, so no new client is created after
			// destroy.
			mGetSkynetUrlsTask.cancel(true);
		}
    	cleanUpSkynetConnection();
		listenerBinding.unbind();
		if (mCastSessionManager != null) {
			mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
		}
		super.onDestroy();
	}

	@Override
	public void connectedToServer() {
		// mSkynetUrls is assigned in onPostExecute before the client exists, so it is set by the
		// time the client connects.
		for (String channel : mSkynetUrls.getChannels().values()) {
			mClient.subscribe(channel);
		}
		if (mDb365Channels!=null) {
			for (String progid : mDb365Channels) {
				mClient.subscribe(progid);
			}
		}
		sendConnectedMessage();
		// Removing any pending keep-alive before scheduling keeps a reconnect from running two
		// loops at once.
		mHandler.removeCallbacks(sendKeepAliveRunnable);
		mHandler.postDelayed(sendKeepAliveRunnable, KEEP_ALIVE_TIME_DELAY);
		mclientIsConnected=true;
	}
	@Override
	public void disconnectedFromServer() {
		Log.d(TAG, "disconnectedFromServer: ");
		if (mHandler != null) {
			mHandler.removeCallbacks(sendKeepAliveRunnable);
		}
		mclientIsConnected=false;
	}
	@Override
	public void failure(Throwable error, Response response) {
		Log.d(TAG, "failure: ");
		if (mHandler != null) {
			mHandler.removeCallbacks(sendKeepAliveRunnable);
		}
		mclientIsConnected=false;
	}
	@Override
	public void subscribedToChannel(String channel) {
		Log.d(TAG, String.format("Subscribed to channel %s", channel));
	}

	@Override
	public void subscriptionFailedWithError(String error) {
		Log.d(TAG, String.format("Subscription failed with error: %s", error));	
	}

	@Override
	public void messageReceived(JSONObject message, String channel) {
		// Only messages on the extra program channels are examined; of those, only type
		// "episode_message" (any case) triggers a data refresh, and everything else is ignored.
		if (mDb365Channels!=null&&mDb365Channels.contains(channel)){
			try {
				if (message.has("type")){
					String type = message.getString("type");
					if (type.equalsIgnoreCase("episode_message")){
						sendOtto(new UpdateDB365DataEvent());
					}

				}

			} catch (JSONException e) {
				Log.e(TAG, "messageReceived: ", e);
				e.printStackTrace();
			}
		}
	}

	private void sendConnectedMessage(){
		Log.d(TAG, "sendConnectedMessage");
		sendDeviceMessage(SkynetDevicesMessage.Action.Connect, SkynetDevicesMessage.State.Passive);
	}

	private void sendUpdateStateMessage(SkynetDevicesMessage.State state){
		sendDeviceMessage(SkynetDevicesMessage.Action.UpdateState, state);
	}

	/**
	 * Sends when there is no previous message, always for Connect, and for UpdateState only when
	 * the state text differs from the last one; e.g. last Passive plus UpdateState Passive is
	 * dropped. The stored message is replaced even when no client exists to send it.
	 */
	private void sendDeviceMessage(SkynetDevicesMessage.Action action, SkynetDevicesMessage.State state){
		if (
				mLastDeviceMessage==null
				|| action.equals(SkynetDevicesMessage.Action.Connect)
				|| (action.equals(SkynetDevicesMessage.Action.UpdateState)  && (mLastDeviceMessage != null && !state.toString().equals(mLastDeviceMessage.getState())))) {
			mLastDeviceMessage = new SkynetDevicesMessage(action, state, Utils.INSTANCE.getXDeviceType(this), mAndroidId);
			Gson gson = new Gson();
			String deviceMessage = gson.toJson(mLastDeviceMessage);

			try {
				if (mClient != null && mSkynetUrls != null) {
					JSONObject msg = new JSONObject(deviceMessage);
					mClient.sendMessage(msg, mSkynetUrls.getChannels().get("devices"));
				} else {
					if(mClient==null){
						Crashlytics.log("sendDeviceMessage: mclient is null");
					}else{
						Crashlytics.log("sendDeviceMessage: mskyneturls is null");
					}
				}
				} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendQualityOfServiceMessage(String eventType,
			long offset, String videoId,
			String sessionId, HashMap<String, Object> properties){
		VideoQualityOfServiceMessage msg = new VideoQualityOfServiceMessage(eventType,
				 offset, videoId, sessionId,  properties);
		sendQualityOfServiceMessage(msg);
	}

	/**
	 * Wraps the message as {"event": ...} before sending it on the "analytics" channel.
	 */
	private void sendQualityOfServiceMessage(VideoQualityOfServiceMessage msg){
		HashMap<String, Object> wrapper = new HashMap<>();
		wrapper.put("event", msg);
		Gson gson = new Gson();
		String message = gson.toJson(wrapper);

		try {
			if (mClient != null && mSkynetUrls != null) {
				JSONObject msgObj = new JSONObject(message);
				mClient.sendMessage(msgObj, mSkynetUrls.getChannels().get("analytics"));
			} else {
				if(mClient==null){
					Crashlytics.log("sendDeviceMessage: mclient is null");
				}else{
					Crashlytics.log("sendDeviceMessage: mskyneturls is null");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void sendPlaybackMessage(SkynetPlaybackMessage skynetPlaybackMessage) {
		Gson gson = new Gson();
		String json = gson.toJson(skynetPlaybackMessage);
		if (mClient != null && mSkynetUrls != null) {
			try {
				JSONObject msg = new JSONObject(json);
				mClient.sendMessage(msg, mSkynetUrls.getChannels().get("playback"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			Crashlytics.log(1,
					"SkynetService sendPlaybackMessage",
					((mClient == null) ? "mclient" : "mskynetUrls")+
							" is null. sending: "+skynetPlaybackMessage.toString());
		}
	}

	/**
	 * Combines the last device message with the channel token and sends it on "/system"; it is
	 * only scheduled after connectedToServer, when client and URLs exist.
	 */
	private void sendKeepAlive() {
		Gson gson = new Gson();
		SkynetKeepAliveMessage msg = new SkynetKeepAliveMessage(mLastDeviceMessage, mSkynetUrls.getChannelToken());

		String json = gson.toJson(msg);

		try {
			JSONObject msgObject = new JSONObject(json);
			mClient.sendMessage(msgObject, "/system");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reschedules itself every KEEP_ALIVE_TIME_DELAY ms until removeCallbacks runs in disconnect,
	 * failure or cleanup.
	 */
	private Runnable sendKeepAliveRunnable = new Runnable(){
		@Override
		public void run() {
			sendKeepAlive();
			mHandler.postDelayed(this, KEEP_ALIVE_TIME_DELAY);				
		}
	};

	@Override
	public void onBecameForeground() {
		connectSkynet();
	}

	private void connectSkynet(){
        // Does nothing while a client is connected; the user is re-read from preferences because
        // login state may have changed since onCreate.
        if(mClient==null || !mclientIsConnected){
            mUser = Utils.INSTANCE.getUser(mPrefs);
            if(mUser != null && mUser.isActiveSubscriber()){
                // Starts registration only if none has run or the last one finished, so two tasks
                // never register concurrently.
                if(mGetSkynetUrlsTask==null ||mGetSkynetUrlsTask.finished){
                    mGetSkynetUrlsTask = new GetSkynetUrlsTask();
                    mGetSkynetUrlsTask.execute();
                }
            }
        }
	}

	@Override
	public void onBecameBackground() {
		// While cast playback is active the connection stays up in the background.
		if(!CastUtils.isPlaying(mCastSessionManager)) {
			cleanUpSkynetConnection();
		}
	}

	// ===================================
	// Otto
	// ===================================

	@Subscribe
	public void sendPlaybackMessageEvent(SkynetPlaybackMessageEvent event){
		SkynetPlaybackMessage msg = event.getMessage();
		// Stamps the message with this device's ANDROID_ID before sending.
		msg.setPrimaryDeviceId(mAndroidId);
		sendPlaybackMessage(msg);
	}

	@Subscribe
	public void sendDeviceMessageEvent(SkynetDeviceMessageEvent event){
		sendDeviceMessage(SkynetDevicesMessage.Action.UpdateState,
			event.getState());
	}

	@Subscribe
	public void sendQualitOfServiceMessageEvent(SkynetQualityOfServiceMessageEvent event){
		sendQualityOfServiceMessage(event.getMessage());
	}

	@Subscribe
	public void userLoggedInEvent(UserLoginEvent e){
		// Cancels a pending registration and drops a connected client, then registers again for
		// the new user; onPostExecute replaces any old client.
		if(mGetSkynetUrlsTask != null){
			mGetSkynetUrlsTask.cancel(true);
		}
		if(mClient != null && mclientIsConnected){
			cleanUpSkynetConnection();
		}
		mGetSkynetUrlsTask = new GetSkynetUrlsTask();
		mGetSkynetUrlsTask.execute();
	}

	@Subscribe
	public void userLoggedOutEvent(UserLogoutEvent e){
		if(mGetSkynetUrlsTask != null){
			mGetSkynetUrlsTask.cancel(true);
		}
		// mClient itself is kept; the next successful registration replaces it.
		if(mClient != null){
			// A client still connecting would otherwise subscribe for the user who left.
			if(!mclientIsConnected) mClient.setFayeListener(null);
			cleanUpSkynetConnection();
		}
	}

	@Subscribe
	public void subscribeToChannel(SubscribeToChannelsEvent e){
		// When not connected the event is ignored and the stored channel set is left unchanged.
		if (mClient!=null&&mclientIsConnected) {
			// Storing the set lets connectedToServer subscribe these channels again after a
			// reconnect.
			mDb365Channels = e.getChannels();

			for (String progid : e.getChannels()){
				if (!mClient.isSubscribedToChannel(progid))
					mClient.subscribe(progid);
			}
		}
	}

	private void cleanUpSkynetConnection(){
		// Keep-alives are stopped before disconnecting so none is sent on a closing client.
		if (mHandler!=null) {
			mHandler.removeCallbacks(sendKeepAliveRunnable);
		}
		if(mClient != null){
			mClient.disconnectFromServer();
		}
	}

	public <T> void sendOtto(final T event) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BusProvider.getInstance().post(event);
			}
		});
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate this service after killing it; it restarts only when
		// started again.
		return Service.START_NOT_STICKY;
	}


	private class SendKeepAliveTask extends TimerTask {
		@Override
		public void run() {
			sendKeepAlive();
		}
	} 

	private class CastSessionManagerListener implements SessionManagerListener<CastSession> {
		@Override
		public void onSessionStarting(CastSession session) {

		}

		@Override
		public void onSessionStarted(CastSession session, String s) {
			// A new cast session reconnects, the same as returning to the foreground.
			connectSkynet();
		}

		@Override
		public void onSessionStartFailed(CastSession session, int i) {

		}

		@Override
		public void onSessionEnding(CastSession session) {

		}

		@Override
		public void onSessionEnded(CastSession session, int error) {
			// Mirrors onBecameBackground: once casting ends, the connection is dropped only if the
			// app is already in the background.
			if(Foreground.get(getApplication()).isBackground()) {
				cleanUpSkynetConnection();
			}
		}

		@Override
		public void onSessionResuming(CastSession session, String s) {

		}

		@Override
		public void onSessionResumed(CastSession session, boolean wasSuspended) {

		}

		@Override
		public void onSessionResumeFailed(CastSession session, int i) {

		}

		@Override
		public void onSessionSuspended(CastSession session, int i) {

		}
	}

	private class GetSkynetUrlsTask extends AsyncTask<Void, Void, Void> {
		retrofit2.Response<SkynetUrls> response;
		/**
		 * Set at the end of onPostExecute; connectSkynet checks it before starting another task.
		 */
		boolean finished=false;

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the result is read in onPostExecute on the main thread.
			response = TorlaVel.registerSkynet(SkynetService.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			if(response != null && response.isSuccessful()){
				mSkynetUrls = response.body();
				if(mClient != null){
					// Detaching the listener first keeps the old client's callbacks from changing
					// this service's connection state.
					mClient.setFayeListener(null);
					mClient.disconnectFromServer();
				}
				URI uri = URI.create("https://" + mSkynetUrls.getSecureEndpoint());
				mClient = new FayeClient(uri);
				mClient.setFayeListener(SkynetService.this);
				mClient.connectToServer(null);
			}
			else{
				// Logs -1 when no response came back, then stops the service.
				Log.e(TAG, "onPostExecute failed"+Integer.toString(response != null ? response.code() : -1));
				stopSelf();
			}
			finished=true;
		}
	}
}
