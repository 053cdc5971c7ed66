/*
 * Drives the session tracker through Robolectric activity lifecycles and checks three things: the
 * values its observable emits, the SessionService it starts and stops, and the session counts and
 * triggers its stats report. setUp nulls the static sInstance field by reflection, gets a new
 * instance, inits it with the test Application and subscribes states to it, so each test sees only
 * its own emissions. Idling the main looper for set spans advances the tracker's delayed work. The
 * currentSession and await helpers poll for results computed on background threads and fail after
 * 5 seconds.
 */
package com.brivirel.android.sessiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.brivirel.android.sessiontracker.stats.SessionTrackerStats;
import com.brivirel.android.sessiontracker.trigger.SessionTrigger;
import com.brivirel.android.sessiontracker.trigger.TriggerRequest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The session-tracker library as an app starts it: init with the Application, then activities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionTrackerTest {

    private Application app;
    private SessionTracker tracker;
    /**
     * Every value the tracker's observable emits, in arrival order; tests compare the whole list,
     * so an extra or missing emission fails them.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // One tracker per process: each test starts a fresh one for its own Application.
        Field instance = SessionTracker.class.getDeclaredField("sInstance");
        // sInstance is private, so it must be made accessible first; set(null, null) writes the
        // static field, which has no target object.
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        tracker = SessionTracker.getInstance();
        tracker.init(app);
        // Subscribed after init and before any activity starts, so the first assertion sees
        // exactly what the first activity start emits.
        tracker.asObservable().subscribe(states::add);
    }

    @Test
    public void activityStartAndStopMakeASessionAndItsService() {
        // the service follows the session whatever the tracker's log level
        ShadowLog.setLoggable(SessionTracker.TAG, Log.WARN);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // setup() runs create, start and resume, and by then exactly one value has been emitted.
        assertEquals(List.of(101), states);
        // Advances the main-looper clock by 700 ms so that work posted with delays up to that
        // point runs before the started service is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SessionService.class.getName(), started.getComponent().getClassName());

        activity.pause().stop();
        // Stopping the only activity emits one value at once; the next value needs more looper
        // time.
        assertEquals(List.of(101, 200), states);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After 2000 ms with no activity started, a third value follows and the service has been
        // stopped.
        assertEquals(List.of(101, 200, 202), states);
        assertEquals(SessionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void comingBackBeforeTheTimeoutMergesIntoTheSameSession() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        // Timeline: stop, 1000 ms idle, a new activity starts, then 3000 ms idle. The value after
        // 200 is 201, not the 202 of the first test, and the stored count stays at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(List.of(101, 200, 201), states);
        assertEquals(1, currentSession(1));

        next.pause().stop();
        // This stop is left for the full 2000 ms, so 202 follows, and the next start emits 101
        // again and raises the stored count to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of(101, 200, 201, 200, 202, 101), states);
        assertEquals(2, currentSession(2));
    }

    @Test
    public void statsCountSessionsAndDays() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, currentSession(1));
        // The days value arrives asynchronously through a TestObserver; await idles until its
        // single value lands.
        TestObserver<Integer> days = tracker.stats().daysFromBeginning().test();
        await(() -> days.valueCount() == 1);
        days.assertValue(1);

        // with a session stored, the legacy count is not migrated on top of it
        tracker.stats().migrate(() -> 5, false);
        // A fixed wait, because the migrate call returns nothing the test can observe; the count
        // must still read 1 afterwards, so the supplied 5 was not added.
        Thread.sleep(500);
        assertEquals(1, currentSession(1));
    }

    @Test
    public void aRegisteredTriggerFiresOnceForItsSession() {
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, currentSession(1));
        SessionTrackerStats stats = tracker.stats();
        List<SessionTrigger> fired = new ArrayList<>();
        stats.registerTriggerConsumer(trigger -> fired.add(trigger));
        // repeat mode 1: fire at most repeatCount (1) times
        stats.registerTriggers(new TriggerRequest("rate_app", "prompts", 0, 0, 1, 1, 1));
        // Each poll asks for a new check and idles the looper, and stops once the consumer has
        // been called at least once.
        await(() -> {
            stats.requestCheckEvents();
            return !fired.isEmpty();
        });
        assertEquals(new SessionTrigger("rate_app", "prompts", 1), fired.get(0));

        // A second check, with 500 ms idled, must leave the list at one entry, since repeatCount 1
        // allows a single firing.
        stats.requestCheckEvents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, fired.size());
    }

    /** Waits, idling the main looper, until the stored session count is {@code expected}. */
    private int currentSession(int expected) {
        // One-element array so the lambda can store the last value it read.
        int[] count = {-1};
        // The outer loop subscribes anew on each pass because each TestObserver holds one read;
        // the inner await waits for that read's single value.
        await(() -> {
            TestObserver<Integer> observer = tracker.stats().currentSession().test();
            await(() -> observer.valueCount() == 1);
            count[0] = observer.values().get(0);
            return count[0] == expected;
        });
        return count[0];
    }

    /** Database work runs on background threads: idle the main looper until the condition holds (5 s at most). */
    private static void await(BooleanSupplier condition) {
        // The deadline is 5000 ms of wall-clock time. The main looper is idled between checks so
        // posted callbacks run, and yield lets background threads make progress.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
