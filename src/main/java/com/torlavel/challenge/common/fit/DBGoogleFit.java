/*
 * Connects to Google Fit through one GoogleApiClient and runs a single Fit session per workout.
 * The client is built and connected in the constructor, and this object receives its connection
 * callbacks. A session start or an access revoke asked for while disconnected is kept in a flag
 * and replayed in onConnected. Connection state is written to the default SharedPreferences and
 * posted on the event bus through setGoogleFitConnected. A failed connection either shows the Play
 * services error dialog or starts an OAuth resolution, and it does so only when the context is an
 * Activity.
 */
package com.torlavel.challenge.common.fit;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GoogleFitConnectedChangedEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.result.SessionStopResult;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DBGoogleFit implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "TorlaVelGoogleFit";
    public static final int SECOND_IN_MILLISECONDS = 1000;

    /**
     * Request code handed to startResolutionForResult, so the hosting Activity can match the OAuth
     * result when it comes back.
     */
    public static final int REQUEST_OAUTH                   = 1001;
    /**
     * Default-preferences key for the connected flag; setGoogleFitConnected writes it and
     * isGoogleFitConnected reads it with a default of false.
     */
    public final static String GOOGLE_FIT_CONNECTED_KEY     = "settings_manage_google_fit_toggle";
    public static final String GOOGLE_FIT_SHOWN_KEY         = "google_fit_shown_key";


    /**
     * Set to true when an OAuth resolution is started. While it is true, onConnectionFailed starts
     * no second resolution.
     */
    public boolean  mAuthInProgress = false;
    public boolean  mSessionIsStarting = false;
    /**
     * Set by startSession when it builds a session but the client is not connected; onConnected
     * clears it and sends the start.
     */
    boolean         mStartSessionWhenConnected = false;
    /**
     * Pending revoke: set when revokeAuth runs while disconnected, so onConnected calls revokeAuth
     * again.
     */
    boolean         mRevokeAuth = false;
    /**
     * True from the disableFit call until its reply; connect() refuses to reconnect during that
     * window.
     */
    boolean         isRevokingAuth = false;
    /**
     * When true, onConnectionFailed never starts the OAuth resolution, because a service has no UI
     * to show it.
     */
    boolean         mIsService;

    private Context                 mContext;
    /**
     * Guards endSession so that only one stop request is in flight; the stop callback clears it.
     */
    private boolean                 mSubmittingSession;
    /**
     * Milliseconds subtracted from the session start time, e.g. a clock of 10,000 ms gives a start
     * of 9,000 ms.
     */
    private static final int        SESSION_START_TIME_BUFFER = 1000;

    public GoogleApiClient mGoogleApiClient;
    List<DataPoint> mData;
    /**
     * Current session; while it is non-null, startSession builds no new one. It is cleared in the
     * stop callback.
     */
    Session mSession;
    DataSet mDataSet;
    DataSource mDataSource;



    /**
     * Connecting right away means onConnected or onConnectionFailed can fire without anyone
     * calling connect(), so the flags must already be set before then.
     */
    public DBGoogleFit(Context context, boolean isService) {
        mIsService = isService;
        mContext = context;
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.CONFIG_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Does nothing when the client is already connected or a revoke is still pending, so
     * disableFit can finish and disconnect without being undone.
     */
    public void connect() {
        if(mGoogleApiClient != null && !isRevokingAuth && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    public void disconnect() {
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public boolean isConnected() {
        if(mGoogleApiClient != null) {
            return mGoogleApiClient.isConnected();
        }
        return false;
    }

    /**
     * When connected, calls disableFit; the reply disconnects, stores false and shows a toast.
     * When not connected, it only records the request for onConnected.
     */
    public void revokeAuth() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            isRevokingAuth = true;
            Fitness.ConfigApi.disableFit(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            isRevokingAuth = false;
                            mGoogleApiClient.disconnect();
                            setGoogleFitConnected(mContext, false);
                            Toast.makeText(mContext, "TorlaVel is no longer connected to your Google Fit account.", Toast.LENGTH_SHORT).show();
                        }
                    });
            // Cleared as soon as the call is sent, not on reply, so a later onConnected does not
            // run the revoke again.
            mRevokeAuth = false;
        } else {
            mRevokeAuth = true;
        }
    }

    /**
     * The data source and data set are built once and then reused. A session is built only when
     * none is held, so repeated calls during a session do nothing. With a null workout the session
     * uses "circuit_training", a fixed title and an empty description; otherwise the activity type
     * comes from the track stored in preferences for the workout's code.
     */
    public void startSession(Workout workout) {
        if(mDataSource == null) {
            mDataSource = new DataSource.Builder()
                    .setAppPackageName(mContext)
                    .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                    .setName("TorlaVelGoogleFit - calories expended")
                    .setType(DataSource.TYPE_RAW)
                    .build();
        }
        if(mDataSet == null) {
            mDataSet = DataSet.create(mDataSource);
        }
        if(mSession == null) {
            String sessionGoogleFitType = "circuit_training";
            String title = "TorlaVel Workout";
            String description = "";
            if(workout != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                sessionGoogleFitType = Utils.INSTANCE.getTrackForWorkoutByWorkoutCode(prefs, workout.getCode()).getGoolgeFitType();
                title = workout.getTitle();
                description = workout.getDescription();
            }
            // The identifier is the current time in milliseconds, and the session has a start but
            // no end time, so it stays ongoing until it is stopped.
            mSession = new Session.Builder()
                    .setName(title)
                    .setDescription(description)
                    .setIdentifier(Long.toString(new Date().getTime()))
                    .setActivity(sessionGoogleFitType)
                    .setStartTime(new Date().getTime() - SESSION_START_TIME_BUFFER, TimeUnit.MILLISECONDS)
                    .build();

            // Sends the start now when connected; otherwise it sets the flag that onConnected
            // consumes.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                requestSessionStart();
            } else {
                mStartSessionWhenConnected = true;
            }
        }
    }

    /** Sends the start request for mSession; mSessionIsStarting holds until the reply. */
    private void requestSessionStart() {
        mSessionIsStarting = true;
        Fitness.SessionsApi.startSession(mGoogleApiClient, mSession).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                mSessionIsStarting = false;
                if (status.isSuccess()) {
                    Log.i(TAG, "Successfully started session");
                } else {
                    Log.i(TAG, "Failed to start session");
                }
            }
        });
    }

    private void submitData() {
    }

    /**
     * Acts only when connected, a session is held and ongoing, and no stop is pending; any other
     * call is a silent no-op.
     */
    public void endSession() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mSession != null && mSession.isOngoing() && !mSubmittingSession)
        {
            mSubmittingSession = true;

            PendingResult<SessionStopResult> pendingResult =
                    Fitness.SessionsApi.stopSession(mGoogleApiClient, mSession.getIdentifier());
                pendingResult.setResultCallback(new ResultCallback<SessionStopResult>() {
                    @Override
                    public void onResult(SessionStopResult sessionStopResult) {
                        if (sessionStopResult.getStatus().isSuccess()) {
                            Log.i(TAG, "Successfully ended session");
                        } else {
                            Log.i(TAG, "Failed to end session");
                        }
                        // The session is dropped whether the stop succeeded or failed, so the next
                        // startSession always builds a fresh one.
                        mSession = null;
                        mSubmittingSession = false;
                    }
                });

            submitData();
        }
    }

    /**
     * Returns false when no session is held, including after a stop has completed.
     */
    public boolean isSessionOngoing() {
        if(mSession != null) {
            return mSession.isOngoing();
        }
        return false;
    }

    /**
     * Records the connection and runs a session start or a revoke that was requested while disconnected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Stores true and notifies subscribers before the deferred work runs.
        setGoogleFitConnected(mContext, true);
        if(mStartSessionWhenConnected) {
            mStartSessionWhenConnected = false;
            requestSessionStart();
        }
        // The client is now connected, so this call takes the disableFit branch instead of setting
        // the flag again.
        if(mRevokeAuth){
            revokeAuth();
        }
    }

    /**
     * Only logs the cause; no flag or stored preference changes here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted.
        if (cause == CAUSE_NETWORK_LOST) {
            Log.i("TAG", "Connection lost.  Cause: Network Lost.");
        } else if (cause == CAUSE_SERVICE_DISCONNECTED) {
            Log.i("TAG", "Connection lost.  Reason: Service Disconnected");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // Both the dialog and the resolution need an Activity, so for any other context the
        // failure is ignored and the stored flag is left unchanged.
        if(!(mContext instanceof Activity)) {
            return;
        }

        setGoogleFitConnected(mContext, false);
        Log.i("FIT CONNECTION FAILED", "Connection failed. Cause: " + result.toString());
        // With no resolution available, the error dialog is shown with request code 0 and the
        // method ends.
        if (!result.hasResolution()) {
            // Show the localized error dialog
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), (Activity)mContext, 0).show();
            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an
        // authorization dialog is displayed to the user.
        if (!mAuthInProgress) {
            try {
                Log.i("DBFIT", "Attempting to resolve failed connection");
                // A service instance logs the attempt but starts nothing, so mAuthInProgress stays
                // false.
                if(!mIsService) {
                    mAuthInProgress = true;
                    result.startResolutionForResult((Activity) mContext, REQUEST_OAUTH);
                }
            } catch (IntentSender.SendIntentException e) {
                Log.e("DBFIT", "Exception while starting resolution activity", e);
            }
        }
    }

    /**
     * True once setGoogleFitConnectShown has run for these preferences; false before that.
     */
    public static boolean isGoogleFitConnectShown(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(GOOGLE_FIT_SHOWN_KEY, false);
    }

    public static void setGoogleFitConnectShown(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean(GOOGLE_FIT_SHOWN_KEY, true).commit();
    }

    /**
     * commit() writes synchronously, so a subscriber that reads the preference when the event
     * arrives already sees the new value.
     */
    public static void setGoogleFitConnected(Context context, boolean connected) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean(GOOGLE_FIT_CONNECTED_KEY, connected).commit();
        BusProvider.getInstance().post(new GoogleFitConnectedChangedEvent(connected));
    }

    public static boolean isGoogleFitConnected(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(GOOGLE_FIT_CONNECTED_KEY, false);
    }
}
