/*
 * Application subclass that sets up app-wide services at process start and routes analytics bus
 * events to WODAnalyticsApi. onCreate copies a box setting from the default preferences into
 * Constants and returns early in the LeakCanary analyzer process. Otherwise it installs leak
 * watching, deep-link auto-init, foreground tracking, crash reporting, bus registration and
 * analytics lifecycle callbacks. Each session number emitted by the session tracker starts three
 * background services through a new ServiceStarter. The @Subscribe handlers receive AnalyticsEvent
 * and SendTorlavelEvent posts and turn them into analytics calls.
 */
package com.torlavel.challenge.common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.test.espresso.idling.CountingIdlingResource;
import android.util.Log;

import com.brivirel.android.sessiontracker.SessionTracker;
import com.crashlytics.android.Crashlytics;
import com.torlavel.challenge.common.db365.Db365Service;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.service.ChromeCastService;
import com.torlavel.challenge.common.service.SkynetService;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Foreground;
import com.torlavel.challenge.common.utils.ServiceStarter;
import com.torlavel.challenge.common.utils.WODAnalyticsApi;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.otto.Subscribe;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;

/**
 * Manages components which are used by the whole project
 */
public class TorlaVelChallenge extends Application {

    /**
     * Stays null in the analyzer process, because onCreate returns before installing LeakCanary
     * there.
     */
    private RefWatcher refWatcher;
    private WODAnalyticsApi mAnalyticsApi;
    /**
     * This class only stores the flag; it is read and written from outside through isSyncing and
     * setSyncing.
     */
    private boolean mSyncing;
    /**
     * Created on first use by getCountingIdlingResource.
     */
    private CountingIdlingResource mCountingIdlingResource;

    @SuppressLint("CheckResult")
    @Override
    public void onCreate() {
        super.onCreate();
        SessionTracker.getInstance().init(this);
        // Load up boxType config
        String box = PreferenceManager.getDefaultSharedPreferences(this).getString("DO_BOX", "default");
        Constants.getInstance().DO_BOX = box;

        // LEAK CANARY
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        refWatcher = LeakCanary.install(this);

        // Branch auto-init
        Branch.getAutoInstance(this);

        Foreground.init(this);

        // FABRIC
        Fabric.with(this, new Crashlytics());

        // EVENT BUS
        BusProvider.getInstance().register(this);

        // ANALYTICS api
        mAnalyticsApi = new WODAnalyticsApi(this);
        // WODAnalyticsApi receives the lifecycle callbacks of every activity in the app, in
        // addition to the bus-driven calls below.
        registerActivityLifecycleCallbacks(mAnalyticsApi);

        // Runs once for each emitted session number. Each emission builds a fresh ServiceStarter
        // and hands it three start requests.
        SessionTracker.getInstance().asObservable().subscribe(sessionNumber -> {
            ServiceStarter serviceStarter = new ServiceStarter();

            // Each lambda returns null to satisfy the return type that ServiceStarter.startService
            // expects.
            serviceStarter.startService(() -> {
                startService(SkynetService.newIntent(TorlaVelChallenge.this));
                return null;
            });

            serviceStarter.startService(() -> {
                startService(Db365Service.newIntent(TorlaVelChallenge.this));
                return null;
            });

            serviceStarter.startService(() -> {
                startService(ChromeCastService.newIntent(TorlaVelChallenge.this));
                return null;
            });
        });

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext, which runs before onCreate, makes classes from
        // secondary dex files loadable by the time onCreate uses them.
        MultiDex.install(this);
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    public void setSyncing(boolean syncing) {
        mSyncing = syncing;
    }


    @Override
    public void onTerminate() {
        // Balances the bus registration made in onCreate.
        BusProvider.getInstance().unregister(this);
        super.onTerminate();
    }

    public CountingIdlingResource getCountingIdlingResource() {
        // Creates a single idling resource on the first call and returns that same instance on
        // every later call.
        if (mCountingIdlingResource == null) {
            mCountingIdlingResource = new CountingIdlingResource("TorlaVel");
        }

        return mCountingIdlingResource;
    }

    //ANALYTICS based events
    @Subscribe
    public void logAnalyticsEvent(AnalyticsEvent event) {
        // SCREEN and CUSTOMER_ID events are ignored. EVENT ones are tracked with or without
        // attributes, PAYMENT ones become purchases, and any other type is only logged as an
        // error.
        switch (event.getType()) {
            case SCREEN:
            case CUSTOMER_ID:
                // Do nothing.
                break;
            case EVENT:
                if (event.getAttributes() != null) {
                    mAnalyticsApi.trackEvent(event.getTag(), event.getAttributes());
                } else {
                    mAnalyticsApi.trackEvent(event.getTag());
                }
                break;
            case PAYMENT:
                // The amount is the double under currency_key converted with BigDecimal.valueOf,
                // so 9.99 gives 9.99. Without that key it is new BigDecimal(0.01), the exact
                // binary value of the double nearest 0.01 rather than exactly 0.01. The SKU is -1
                // when sku_key is absent, and the whole bundle is passed through.
                Bundle b = event.getAttributes();

                mAnalyticsApi.trackPurchase(b.containsKey("currency_key") ? BigDecimal.valueOf((double) b.get("currency_key")) : new BigDecimal(0.01), b.containsKey("sku_key") ? b.getInt("sku_key") : -1, b);
                break;
            default:
                Log.e("ANALYTICS LOGGING", "ERROR LOGGING EVENT");
                break;
        }
    }

    public static RefWatcher getRefWatcher(Context context) {
        // Any context works here, because its application context is cast to this class; the
        // method returns null in the analyzer process.
        TorlaVelChallenge application = (TorlaVelChallenge) context.getApplicationContext();
        return application.refWatcher;
    }

    @Subscribe
    public void logEvent(SendTorlavelEvent event) {
        // Both null and empty options pass null to trackEvent, so the API sees one "no options"
        // case.
        if (event.getOptions() == null || event.getOptions().size() <= 0) {
            mAnalyticsApi.trackEvent(event.getEvent().getEvent(), event.getEvent().getProperties(), null);
        } else {
            mAnalyticsApi.trackEvent(event.getEvent().getEvent(), event.getEvent().getProperties(), event.getOptions());
        }
    }
}
