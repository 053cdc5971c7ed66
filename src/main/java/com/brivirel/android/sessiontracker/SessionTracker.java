/*
 * Turns activity lifecycle callbacks and screen-off or unlock broadcasts into a session state
 * machine, and publishes each state to observers. init registers the tracker with the Application
 * and subscribes to the screen broadcasts. Resume, stop and broadcast events then call setState,
 * which applies the transition rules, records each change in the stats, and schedules or cancels a
 * delayed finish on the Handler. A session left in may-stop past the finish timeout reaches
 * stopped through handleMessage. Resuming in time emits merged and returns to started.
 * notifyObservers starts the keep-alive service on started and stops it on stopped.
 */
package com.brivirel.android.sessiontracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.brivirel.android.sessiontracker.stats.SessionTrackerStats;
import com.brivirel.android.sessiontracker.stats.SessionTrackerStatsImpl;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.commons.collections4.map.ListOrderedMap;

/**
 * SessionTracker tracks states of application states for implementing a session logic
 */
@SuppressWarnings("WeakerAccess")
public class SessionTracker implements Handler.Callback, Application.ActivityLifecycleCallbacks {

    static final String TAG = "SessionTracker";

    private static final long DEFAULT_DISPOSE_SCREEN_OBSERVABLE_TIMEOUT = 5000L;
    private static final long DEFAULT_FINISH_SESSION_TIMEOUT = 2000L;

    private static SessionTracker sInstance;
    @NonNull
    private SessionTrackerStatsImpl sessionTrackerStats;

    private SessionTracker() {
    }

    /**
     * Creates the single instance on first use. That call also creates the Handler fields, so it
     * must run on a thread with a Looper, normally the main thread.
     */
    public static SessionTracker getInstance() {
        if (sInstance == null) {
            synchronized (SessionTracker.class) {
                if (sInstance == null) {
                    sInstance = new SessionTracker();
                }
            }
        }

        return sInstance;
    }

    private boolean mIsInitialized;
    /**
     * Counts of started and resumed activities. Both are clamped at zero on the way down, so an
     * unmatched stop or pause cannot make them negative.
     */
    private int mResumedCounter;
    private int mStartedCounter;
    private WeakReference<Activity> mResumedActivityRef;
    /**
     * True between an activity stopping for a configuration change and the next start, so a
     * rotation does not mark the app as off screen.
     */
    private boolean mIsChangingConfiguration;
    private boolean mIsActivityOnScreen;
    private KeyguardManager mKeyguardManager;
    private PowerManager mPowerManager;
    /**
     * The live subscription to screen broadcasts. It becomes null once disposed after the last
     * activity is destroyed, and is recreated when a new first activity is created.
     */
    @Nullable
    private Disposable mScreenStateDisposable;
    private Observable<Intent> mScreenStateObservable;
    /**
     * Delay in milliseconds between entering may-stop (200) and moving to stopped (202).
     */
    private long mFinishSessionTimeout = DEFAULT_FINISH_SESSION_TIMEOUT;
    private PublishSubject<Pair<Integer, Activity>> mActivityStateSubject = PublishSubject.create();
    private boolean mIgnoreKeyguard = false;
    private PublishSubject<Integer> mSessionStateSubject = PublishSubject.create();
    // session states: 101 started, 200 may stop, 201 merged, 202 stopped
    private int mSessionState = 202;
    private static final int MSG_FINISH_SESSION = 123;
    private static final int MSG_DISPOSE_SCREEN_OBSERVABLE = 223;

    /**
     * True from entering started until stopped. setState uses it to ignore may-stop when no
     * session runs and to decide on a merge.
     */
    private boolean isSessionActive = false;
    private SessionServiceStarter sessionServiceStarter = new SessionServiceStarter();

    private Handler mHandler = new Handler(this);
    private WeakReference<Context> mWeakContext = new WeakReference<>(null);

    /**
     * Activities keyed by hashCode in creation order. The values are weak, so this map does not
     * keep a destroyed activity alive.
     */
    private ListOrderedMap<Integer, WeakReference<Activity>> mActivityRef = new ListOrderedMap<>();

    /**
     * Later calls are ignored. setState relies on the power and keyguard managers and the stats
     * set here, so init must run first.
     */
    public synchronized void init(@NonNull Application application) {
        if (mIsInitialized) {
            if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "Already initialized");
            return;
        }

        mWeakContext = new WeakReference<>(application);

        application.registerActivityLifecycleCallbacks(this);

        mKeyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        mPowerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Broadcasts are acted on only while at least one activity is started. A screen-off counts
        // only if the screen is really non-interactive or locked. An unlock restarts the session
        // only when an activity is resumed. Both go through setState's own guards.
        mScreenStateObservable = RxBroadcastReceiver.create(application, screenStateFilter)
                .filter(output -> mStartedCounter > 0)
                .doOnNext(intent -> {
                    final String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_OFF.equals(action) && !isScreenInteractive()) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "received ACTION_SCREEN_OFF");
                        setState(200);
                    } else if (Intent.ACTION_USER_PRESENT.equals(action) && mResumedCounter > 0) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "received ACTION_USER_PRESENT");
                        setState(101);
                    }
                });
        mScreenStateDisposable = mScreenStateObservable.subscribe();
        mIsInitialized = true;
        // The stats begin with the state held at this point, which is stopped (202) on a first
        // init.
        sessionTrackerStats = new SessionTrackerStatsImpl(application.getApplicationContext(), mSessionState);
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public boolean isSessionUp() {
        return isSessionActive;
    }

    public int getCurrentState() {
        return mSessionState;
    }

    @Nullable
    public Activity getResumedActivity() {
        if (mResumedActivityRef != null) {
            return mResumedActivityRef.get();
        }
        return null;
    }

    @Nullable
    public Activity getForegroundActivity() {
        Activity result = null;
        // Walks back from the most recent entry and returns the first activity not yet collected,
        // or null if the map is empty or every activity is gone.
        for (int i = mActivityRef.size() - 1; i >= 0; i--) {
            Activity activity = mActivityRef.getValue(i).get();
            if (activity != null) {
                result = activity;
                break;
            }
        }

        return result;
    }

    public boolean isActivityChangingConfiguration() {
        return mIsChangingConfiguration;
    }

    public boolean isActivityOnScreen() {
        return mIsActivityOnScreen;
    }

    public int getStartedActivitiesCount() {
        return mStartedCounter;
    }

    public Observable<Integer> asObservable() {
        return mSessionStateSubject;
    }

    public Observable<Pair<Integer, Activity>> asActivityObservable() {
        return mActivityStateSubject;
    }

    /**
     * Sets finish session timeout after which the session state will be set to stopped.
     * Default value is {@link #DEFAULT_FINISH_SESSION_TIMEOUT}.
     */
    public void setFinishSessionTimeout(long finishSessionTimeout) {
        if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "[Session] timeout set: " + finishSessionTimeout + "ms");
        mFinishSessionTimeout = finishSessionTimeout;
    }

    public long getFinishSessionTimeout() {
        return mFinishSessionTimeout;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivityRef.put(activity.hashCode(), new WeakReference<>(activity));
        // The first activity after all were destroyed cancels a pending disposal of the screen
        // subscription, and resubscribes if the disposal already ran.
        if (mActivityRef.size() == 1) {
            cancelAction(MSG_DISPOSE_SCREEN_OBSERVABLE);

            if (mScreenStateDisposable == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Instantiate screen state observable");
                mScreenStateDisposable = mScreenStateObservable.subscribe();
            }
        }
        // Activity event codes: 100 created, 101 started, 102 resumed, 200 paused, 201 stopped,
        // 202 destroyed.
        registerActivityEvent(activity, 100);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCounter++;
        // After a configuration change the app was never marked as off screen, so the flag is left
        // alone. The change flag is cleared once this start is handled.
        if (mStartedCounter == 1 && !mIsChangingConfiguration) {
            mIsActivityOnScreen = true;
        }
        registerActivityEvent(activity, 101);
        mIsChangingConfiguration = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumedCounter++;
        // Looks up the weak reference stored at creation. An activity not seen in
        // onActivityCreated gives null here, and getResumedActivity then returns null.
        mResumedActivityRef = mActivityRef.get(Integer.valueOf(activity.hashCode()));
        // Resuming starts the session, or merges it back if it was waiting to stop. setState
        // ignores this while the screen is off or locked.
        setState(101);
        registerActivityEvent(activity, 102);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mResumedCounter--;
        if (mResumedCounter < 0) {
            mResumedCounter = 0;
        }
        mResumedActivityRef = null;
        registerActivityEvent(activity, 200);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedCounter--;
        if (mStartedCounter < 0) {
            mStartedCounter = 0;
        }

        // A stop caused by rotation or another configuration change does not start the may-stop
        // countdown.
        mIsChangingConfiguration = activity.isChangingConfigurations();
        if (mStartedCounter == 0 && !mIsChangingConfiguration) {
            mIsActivityOnScreen = false;
            // Example: the last visible activity goes to the background, the state becomes 200,
            // and a 2000 ms finish timer starts.
            setState(200);
        }
        registerActivityEvent(activity, 201);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // not used
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivityRef.remove(Integer.valueOf(activity.hashCode()));
        // Once no activities remain, the screen subscription is disposed after 5000 ms, unless a
        // new activity is created first.
        if (mActivityRef.size() == 0) {
            scheduleAction(MSG_DISPOSE_SCREEN_OBSERVABLE, DEFAULT_DISPOSE_SCREEN_OBSERVABLE_TIMEOUT);
        }
        registerActivityEvent(activity, 202);
    }

    public ListOrderedMap<Integer, WeakReference<Activity>> getActivityRef() {
        return mActivityRef;
    }

    private void registerActivityEvent(Activity activity, @ActivityState int event) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            final String activityName = activity.getClass().getSimpleName();
            switch (event) {
                case 100:
                    Log.i(TAG, "[ActivityState] " + "Created : " + activityName);
                    break;
                case 101:
                    Log.i(TAG, "[ActivityState] " + "Started : " + activityName);
                    break;
                case 102:
                    Log.i(TAG, "[ActivityState] " + "Resumed : " + activityName);
                    break;
                case 200:
                    Log.i(TAG, "[ActivityState] " + "Paused : " + activityName);
                    break;
                case 201:
                    Log.i(TAG, "[ActivityState] " + "Stopped : " + activityName);
                    break;
                case 202:
                    Log.i(TAG, "[ActivityState] " + "Destroyed : " + activityName);
                    break;
            }
        }

        //notify observers only if it's needed
        if (mActivityStateSubject.hasObservers()) {
            mActivityStateSubject.onNext(new Pair<>(event, activity));
        }
    }


    @SuppressLint("SwitchIntDef")
    private synchronized void setState(int newSessionState) {
        // The guards run in order: no change, a start needs an interactive and unlocked screen,
        // and a may-stop needs an active session.
        if (mSessionState == newSessionState) {
            return;
        }

        if (newSessionState == 101 && !isScreenInteractive()) {
            return;
        }

        if (newSessionState == 200 && !isSessionActive) {
            return;
        }

        switch (mSessionState) {
            // edge case
            case 202:
                // Stopped cannot move straight to may-stop.
                if (newSessionState == 200) {
                    return;
                }
                break;
            case 101:
                // A forced stop from started emits may-stop (200) first, then goes on to set and
                // emit stopped (202), so observers see 200 and then 202.
                if (newSessionState == 202) {
                    mSessionState = 200;
                    notifyObservers();
                }
                break;
            case 200:
                // Coming back in time merges the session. The finish timer is cancelled, observers
                // get 201, and the state goes back to 101 with no second started event, stats
                // entry or service start. Example: left at 200 with a 2000 ms timeout, the user
                // returns after 1 s and the state is 101 again.
                if (newSessionState == 101 && isSessionActive) {
                    cancelAction(MSG_FINISH_SESSION);
                    mSessionState = 201;
                    notifyObservers();
                    mSessionState = 101;
                    return;
                }
            // When the merge conditions fail, control reaches default and the new state is applied
            // normally.
            default:
                break;
        }
        mSessionState = newSessionState;

        // Each applied transition is recorded with the current time; merges return earlier and are
        // not recorded.
        sessionTrackerStats.putSessionEvent(new Date(), mSessionState);

        switch (mSessionState) {
            case 101:
                isSessionActive = true;
                break;
            case 200:
                // scheduleAction replaces any earlier pending finish, so the timeout counts from
                // the latest may-stop. A new timeout value applies only to the next scheduling.
                scheduleAction(MSG_FINISH_SESSION, mFinishSessionTimeout);
                break;
            case 202:
                isSessionActive = false;
                break;
        }
        notifyObservers();
    }

    private synchronized void notifyObservers() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            switch (mSessionState) {
                case 201:
                    Log.i(TAG, "[Session] merged");
                    break;
                case 101:
                    Log.i(TAG, "[Session] started");
                    break;
                case 200:
                    Log.i(TAG, "[Session] may_stop");
                    break;
                case 202:
                    Log.i(TAG, "[Session] stopped");
                    break;
            }
        }
        // The service follows the session: started starts it and stopped stops it, while 200 and
        // 201 leave it as it is. With a cleared context both calls do nothing.
        if (mSessionState == 101) {
            sessionServiceStarter.startService(mWeakContext.get());
        } else if (mSessionState == 202) {
            sessionServiceStarter.stopService(mWeakContext.get());
        }
        // Every notification reaches the subject, including the brief 200 and 201 emitted inside
        // setState. A PublishSubject delivers only values emitted after subscribing, so a late
        // subscriber should read getCurrentState.
        mSessionStateSubject.onNext(mSessionState);
    }

    /**
     * Use with caution! True makes the keyguard be treated as unlocked.
     */
    public void setIgnoreKeyguard(boolean ignoreKeyguard) {
        mIgnoreKeyguard = ignoreKeyguard;
    }

    private boolean isScreenInteractive() {
        final boolean isInteractive;
        // isInteractive exists from API 20; older versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            isInteractive = mPowerManager.isInteractive();
        } else {
            //noinspection deprecation
            isInteractive = mPowerManager.isScreenOn();
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "[Screen] Is interactive: " + isInteractive);

        final boolean isLocked;
        if (mIgnoreKeyguard) {
            isLocked = false;
        } else {
            isLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "[Screen] Is locked: " + isLocked);
        }

        // The screen counts as usable only when it is interactive and, unless the keyguard is
        // ignored, not locked.
        return isInteractive && !isLocked;
    }

    /**
     * Called from SessionService.onTaskRemoved and skips the finish timeout. From stopped it does
     * nothing, because setState sees no change.
     */
    void forceStopSession() {
        cancelAction(MSG_FINISH_SESSION);
        setState(202);
    }

    private void scheduleAction(int action, long timeout) {
        // Removing first keeps at most one pending message per action and restarts its timer.
        mHandler.removeMessages(action);
        mHandler.sendEmptyMessageDelayed(action, timeout);
    }

    private void cancelAction(int action) {
        mHandler.removeMessages(action);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FINISH_SESSION:
                // The finish timeout expired with no resume, so the session stops.
                setState(202);
                break;
            case MSG_DISPOSE_SCREEN_OBSERVABLE:
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Dispose screen state observable");
                if (mScreenStateDisposable != null) {
                    mScreenStateDisposable.dispose();
                    mScreenStateDisposable = null;
                }
                break;
        }
        // Returning false lets Handler run its own handleMessage as well, which does nothing by
        // default.
        return false;
    }

    @NonNull
    public SessionTrackerStats stats() {
        // Assigned only in init, so init must be called before this.
        return sessionTrackerStats;
    }
}
