/*
 * Keeps a Faye publish/subscribe session over an OkHttp WebSocket and reports events to a
 * FayeListener. Opening the socket sends a handshake. The handshake reply stores the client id,
 * notifies the listener and sends a connect, and the connect, disconnect, subscribe and publish
 * messages all carry that id. Each incoming text frame is parsed as a JSON array whose entries are
 * routed by channel either to meta handling or to messageReceived. A socket failure marks the
 * client disconnected, clears the subscription set and starts a monitor on the handler that
 * reopens the socket with growing delays until it connects or runs out of attempts.
 */
package com.torlavel.challenge.common.skynet;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FayeClient {
    private final String TAG = getClass().getSimpleName();

    private static final long ONE_SECOND_IN_MILLISECONDS = 1000;
    /**
     * Limits how often the monitor reschedules itself; because the check comes before the
     * increment, the socket is reopened up to seven times per reconnect cycle before the monitor
     * gives up.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 6;

    public interface FayeListener {
        void connectedToServer();
        void disconnectedFromServer();
        void failure(Throwable t, Response response);
        void subscribedToChannel(String channel);
        void subscriptionFailedWithError(String error);
        void messageReceived(JSONObject message, String channel);
    }

    private static final String KEY_DATA = "data";
    private static final String KEY_CONN_TYPE = "connectionType";
    private static final String KEY_ERROR = "error";

    private static final String KEY_SUCCESS = "successful";
    private static final String KEY_MIN_VERSION = "minimumVersion";
    private static final String KEY_CLIENT_ID = "clientId";
    private static final String KEY_ID = "id";
    private static final String KEY_SUP_CONN_TYPES = "supportedConnectionTypes";
    private static final String KEY_VERSION = "version";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_EXT = "ext";
    private static final String KEY_SUBSCRIPTION = "subscription";

    private static final String HANDSHAKE_CHANNEL = "/meta/handshake";
    private static final String CONNECT_CHANNEL = "/meta/connect";
    private static final String DISCONNECT_CHANNEL = "/meta/disconnect";
    private static final String SUBSCRIBE_CHANNEL = "/meta/subscribe";
    private static final String UNSUBSCRIBE_CHANNEL = "/meta/unsubscribe";

    private static final String VALUE_VERSION = "1.0";
    private static final String VALUE_MIN_VERSION = "1.0beta";
    private static final String VALUE_CONN_TYPE = "websocket";

    private Handler mHandler;
    private WebSocket mWebSocketClient;
    OkHttpClient mOkhttpClient;
    private URI mFayeUrl;

    private String mFayeClientId;

    private Queue<String> mRequestQueue;
    /**
     * Channels the client treats as subscribed: a channel is added before its subscribe request is
     * sent, and removed on a failed subscribe reply, on a successful unsubscribe reply, or by
     * clear() when the socket closes or fails.
     */
    private HashSet<String> mActiveSubChannel;
    /**
     * Set by connectToServer and attached as ext to subscribe messages and to messages sent
     * through sendMessage(JSONObject, String).
     */
    private JSONObject mConnectionExtension;
    private FayeListener mFayeListener;

    /**
     * mConnected is set when the socket opens or a connect reply succeeds; mRunning marks that the
     * monitor runnable is scheduled, and mReconnecting keeps repeated onFailure callbacks from
     * starting more than one reconnect.
     */
    private volatile boolean mConnected = false;
    private int mConnectionAttempts = 0;
    private volatile boolean mRunning = false;
    private volatile boolean mReconnecting = false;

    /**
     * Runs on the handler. While not connected it reopens the socket and reschedules itself with
     * reconnectionWaitTime(attempts): 500 ms after the first attempt, 1500 ms after the second.
     * The socket opens asynchronously, so success is only seen on a later run. Once connected, or
     * after the last attempt, it resets the counter and flags so resetWebSocketConnection can
     * start it again.
     */
    private Runnable mConnectionMonitor = new Runnable() {
        @Override
        public void run() {
            if (!mConnected) {
                openWebSocketConnection();
                if (mConnectionAttempts < MAX_CONNECTION_ATTEMPTS) {
                    mConnectionAttempts++;
                    getHandler().postDelayed(this, reconnectionWaitTime(mConnectionAttempts));
                } else {
                    mRunning = false;
                    mConnectionAttempts = 0;
                    mReconnecting = false;
                }
            } else {
                getHandler().removeCallbacks(this);
                mRunning = false;
                mConnectionAttempts = 0;
                mReconnecting = false;
            }
        }
    };

    /**
     * Uses the supplied handler for the monitor and pre-adds channel to the subscription set. A
     * later subscribe(channel) therefore returns without sending until the set is cleared by a
     * close or failure.
     */
    public FayeClient(Handler handler, URI fayeUrl, String channel) {
        mHandler = handler;
        mFayeUrl = fayeUrl;
        mActiveSubChannel = new HashSet<String>();
        mActiveSubChannel.add(channel);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this constructor must run on a thread
     * that has one, and the monitor then runs on that thread.
     */
    public FayeClient (URI fayeUrl) {
        mHandler = new Handler();
        mFayeUrl = fayeUrl;
        mActiveSubChannel = new HashSet<String>();
    }

    /*************************************************************************************************
     *********** PUBLIC METHODS ******************************************************************
     ***********************************************************************************************/

    public void setFayeListener(FayeListener fayeListener) {
        mFayeListener = fayeListener;
    }

    private Handler getHandler() {
        return mHandler;
    }

    /**
     * The extension must be set here before any subscribe or publish that should carry it; the
     * handshake itself is sent from onOpen.
     */
    public void connectToServer(JSONObject connectionExtension) {
        mConnectionExtension = connectionExtension;
        openWebSocketConnection();
    }

    /**
     * Sends a disconnect request only while connected; the socket is closed later, when the
     * server's successful disconnect reply is parsed.
     */
    public void disconnectFromServer() {
        if (mConnected) {
            disconnect();
        }
        else
            Crashlytics.log("Skynet tried to disconnect when it was already disconnected");
    }

    /**
     * Publishes data to channel with the extension from connectToServer; if the client is not
     * connected, publish also starts a reconnect.
     */
    public void sendMessage(JSONObject data, String channel) {
        publish(data, channel, mConnectionExtension);
    }

    /*************************************************************************************************
     *********** PRIVATE METHODS *****************************************************************
     ***********************************************************************************************/

    private synchronized void openWebSocketConnection() {
        // Both conditions are needed: after a failure mConnected is false while the old socket is
        // still referenced, and that case falls through to open a new one.
        if (mWebSocketClient != null && mConnected) {
            Crashlytics.log("Skynet Attempted to Connect when already connected");
            return;
        }

        // The OkHttp client is built once and reused across reconnects; the 20 second timeouts
        // apply to connecting and to reading frames.
        if(mOkhttpClient == null) {
            mOkhttpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }

        Request request = new Request.Builder()
                .url(mFayeUrl.toString())
                .addHeader("type","android")
                .build();

        // The previous socket is cancelled before the field is replaced so it does not stay open
        // alongside the new one.
        if (mWebSocketClient != null) {
            mWebSocketClient.cancel();
        }

        mWebSocketClient = mOkhttpClient.newWebSocket(request, new WebSocketListener() {

            // called when the okhttp web socket is opened
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // Opening the socket already counts as connected for the monitor and for
                // resetWebSocketConnection, before any handshake reply arrives.
                mConnected = true;
                mReconnecting = false;
                handshake();
            }

            // called when a message is received
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                parseFayeMessage(text);
            }

            // called when a message is received
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are not parsed; only text frames reach parseFayeMessage.
                super.onMessage(webSocket, bytes);
            }

            // when an on close is received this is called.
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }

            // after an on close is received this is called.
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // Holds the client lock so the flag and the set change together with respect to
                // the synchronized methods, such as subscribe, that read both.
                synchronized (FayeClient.this) {
                    mConnected = false;
                    mActiveSubChannel.clear();
                }
                if (mFayeListener != null) {
                    mFayeListener.disconnectedFromServer();
                }
                Log.e(TAG, "onClose: " + reason + " code: " + code );
            }

            // called when an error occurs with the socket.
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                Crashlytics.logException(t.getCause());
                if (mFayeListener != null) {
                    mFayeListener.failure(t,response);
                }
                // Only start a reconnect if one isn't already in progress.
                synchronized (FayeClient.this) {
                    if(mReconnecting == false) {
                        mReconnecting = true;
                        mConnected = false;
                        mActiveSubChannel.clear();
                        // mConnected is cleared first because resetWebSocketConnection only posts
                        // the monitor when not connected and not already running.
                        resetWebSocketConnection();
                    }
                }

                Log.e(TAG, "onFailure: " );
            }
        });
    }

    private void resetWebSocketConnection() {
        Log.e(TAG, "resetWebSocketConnection");
        // While the monitor is already scheduled, further failures or offline publishes do not
        // post a second copy.
        if (!mConnected && !mRunning && getHandler() != null && mConnectionMonitor != null) {
            mRunning = true;
            getHandler().post(mConnectionMonitor);
        }
    }

    private synchronized void handshake() {
        // Send Handshake Message
        try {
            // Several transports are listed in the handshake, but the connect message always names
            // websocket.
            JSONArray supportedConnTypes = new JSONArray();
            supportedConnTypes.put("long-polling");
            supportedConnTypes.put("callback-polling");
            supportedConnTypes.put("iframe");
            supportedConnTypes.put(VALUE_CONN_TYPE);

            JSONObject data = new JSONObject();
            data.put(KEY_CHANNEL, HANDSHAKE_CHANNEL);
            data.put(KEY_VERSION, VALUE_VERSION);
            data.put(KEY_MIN_VERSION, VALUE_MIN_VERSION);
            data.put(KEY_SUP_CONN_TYPES, supportedConnTypes);
            sendMessage(data.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Handshake Failed", e);
        }
    }

    private synchronized void connect() {

        // Send Connect Message
        try {
            JSONObject data = new JSONObject();
            data.put(KEY_CHANNEL, CONNECT_CHANNEL);
            // Relies on mFayeClientId from the handshake reply; connect is only called after a
            // successful handshake or connect reply, so the id has been stored by then.
            data.put(KEY_CLIENT_ID, mFayeClientId);
            data.put(KEY_CONN_TYPE, VALUE_CONN_TYPE);
            sendMessage(data.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Handshake Failed", e);
        }
    }

    private synchronized void disconnect() {
        try {
            JSONObject data = new JSONObject();
            data.put(KEY_CHANNEL, DISCONNECT_CHANNEL);
            data.put(KEY_CLIENT_ID, mFayeClientId);
            sendMessage(data.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Handshake Failed", e);
        }
    }

    /**
     * Does nothing while not connected or for a channel already in the set, so callers get no
     * subscribedToChannel callback in either case; a failed reply removes the channel again.
     */
    public synchronized void subscribe(String subChannel) {
        // Send Subscribe Message
        try {
            if (mConnected) {
                if (!mActiveSubChannel.contains(subChannel)) {
                    mActiveSubChannel.add(subChannel);
                    JSONObject data = new JSONObject();
                    data.put(KEY_CHANNEL, SUBSCRIBE_CHANNEL);
                    data.put(KEY_CLIENT_ID, mFayeClientId);
                    data.put(KEY_SUBSCRIPTION, subChannel);
                    if (mConnectionExtension != null) {
                        data.put(KEY_EXT, mConnectionExtension);
                    }

                    sendMessage(data.toString());
                }else {
                    // We are already subscribed to the selected channel
                    return;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Handshake Failed", e);
        }
    }

    /**
     * Requires mWebSocketClient to have been created by openWebSocketConnection; null or empty
     * strings are dropped without sending.
     */
    private void sendMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        mWebSocketClient.send(msg);
    }

    public synchronized void publish(JSONObject data, String channel, JSONObject ext) {
        JSONObject message;
        // The id combines the current time in milliseconds with a count of 1, giving ids of the
        // form msg_<milliseconds>_1.
        Date date = new Date();
        long time = date.getTime();
        int count = 1;
        String msgId = String.format("msg_%d_%d", time, count);

        try {
            message = new JSONObject();
            message.put(KEY_CHANNEL, channel);
            message.put(KEY_CLIENT_ID, mFayeClientId);
            message.put(KEY_DATA, data);
            message.put(KEY_ID, msgId);

            if (ext != null) {
                message.put(KEY_EXT, ext);
            }

            sendMessage(message.toString());
        } catch (JSONException e) {
            Log.e (TAG, "publish: JSON exception", e.getCause());
        }

        // The message is sent first; afterwards a disconnected client starts the reconnect
        // monitor.
        if(!mConnected) {
            resetWebSocketConnection();
        }
    }

    private void parseFayeMessage(final String jsonMsg) {
        try {
            // A frame that is not a JSON array throws here and is only logged, while array entries
            // that are not objects are skipped by optJSONObject.
            JSONArray arrayMsg = new JSONArray(jsonMsg);
            for (int i = 0; i < arrayMsg.length(); i++) {

                JSONObject message = arrayMsg.optJSONObject(i);

                if (message != null) {
                    String channel = message.optString(KEY_CHANNEL);
                    boolean successfulResponse = message.optBoolean(KEY_SUCCESS);

                    // A handshake, disconnect, subscribe or unsubscribe reply ends the loop
                    // through break, so later entries in the same frame are not processed. A
                    // connect reply instead falls through to the final else, which forwards it
                    // only if it carries a data object.
                    if (channel.equals(HANDSHAKE_CHANNEL)) {
                        if (successfulResponse) {
                            // Save the clientId
                            mFayeClientId = message.optString(KEY_CLIENT_ID);
                            if (mFayeListener != null) {
                                mFayeListener.connectedToServer();
                            }
                            connect();
                        }
                        break;
                    } else if (channel.equals(CONNECT_CHANNEL)) {
                        // A successful connect reply immediately sends the next connect, keeping
                        // one connect request outstanding with the server.
                        if (successfulResponse) {
                            mConnected = true;
                            connect();
                        }
                    }

                    if (channel.equals(DISCONNECT_CHANNEL)) {
                        if (successfulResponse) {
                            mConnected = false;
                            // Status 1000 is a normal closure; onClosed then clears the
                            // subscription set and notifies the listener.
                            mWebSocketClient.close(1000, null);
                        }
                        break;
                    } else if (channel.equals(SUBSCRIBE_CHANNEL)) {
                        if (successfulResponse) {
                            if (mFayeListener != null) {
                                mFayeListener.subscribedToChannel(message.optString(KEY_SUBSCRIPTION));
                            }
                        } else {
                            String error;
                            // Removing the channel recorded by subscribe lets a later subscribe
                            // call send the request again.
                            if (mActiveSubChannel.contains(message.optString(KEY_SUBSCRIPTION))) {
                                mActiveSubChannel.remove(message.optString(KEY_SUBSCRIPTION));
                            }

                            error = message.optString(KEY_ERROR);
                            if (mFayeListener != null) {
                                mFayeListener.subscriptionFailedWithError(error);
                            }
                        }
                        break;
                    } else if (channel.equals(UNSUBSCRIBE_CHANNEL)) {
                        if (successfulResponse) {
                            if (mActiveSubChannel.contains(message.optString(KEY_SUBSCRIPTION))) {
                                mActiveSubChannel.remove(message.optString(KEY_SUBSCRIPTION));
                            }
                        }
                        break;
                    } else { // Receiving a message on a subscribed channel
                        // Only the data object is forwarded; entries on other channels without one
                        // are ignored.
                        JSONObject realMessage = message.optJSONObject(KEY_DATA);

                        if (realMessage != null && mFayeListener != null) {
                            mFayeListener.messageReceived(realMessage, channel);
                        }

                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse faye message", e);
        }
    }

    /**
     * Returns 500 * (2^n - 1) milliseconds: n = 1 gives 500, n = 3 gives 3500, and n = 6, the
     * largest value the monitor passes, gives 31500.
     */
    private long reconnectionWaitTime(int connectionAttempts) {
        return (long) (ONE_SECOND_IN_MILLISECONDS * 0.5 * (Math.pow(2, connectionAttempts) - 1));
    }

    /**
     * Reflects the local set, which also holds channels whose subscribe reply has not arrived yet.
     */
    public boolean isSubscribedToChannel(String channel) {
        return mActiveSubChannel != null && mActiveSubChannel.contains(channel);
    }
}
