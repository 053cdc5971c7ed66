package com.torlavel.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.brivirel.android.sessiontracker.SessionTracker;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.service.CompletePlaylistService;
import com.torlavel.challenge.common.service.PlayPlaylistService;
import com.torlavel.challenge.common.service.StopWorkoutService;
import com.torlavel.challenge.common.service.UpdateTimecodeService;
import com.torlavel.challenge.common.utils.Foreground;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Response;
import stubs.server.TorlaVelServer;

/** What the job tests share: the server stand-in, a signed-in user, and waiting for the app's background work. */
final class AppTestSupport {

    static final String PASSWORD = "secret123";

    private static final List<Class<? extends Service>> SESSION_SERVICES = Arrays.asList(PlayPlaylistService.class,
            UpdateTimecodeService.class, StopWorkoutService.class, CompletePlaylistService.class);

    private AppTestSupport() {
    }

    /** Starts the server stand-in (once per JVM) and gives the device the id every Android device has. */
    static TorlaVelServer server() {
        TorlaVelServer server = TorlaVelServer.start();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A user the server holds, signed in through the app's own login call (user and cookie stored); with entitlements
     * the test's own call to the server makes the user paid first.
     */
    static User signIn(TorlaVelServer server, String email, String state, List<String> entitlements) {
        server.addUser(email, PASSWORD);
        if (state != null) {
            server.setSubscription(email, state, entitlements);
        }
        Response<User> response = TorlaVel.login(app(), email, PASSWORD);
        assertTrue(response != null && response.isSuccessful());
        return response.body();
    }

    /** Idles the main looper until the condition holds: server answers come from other threads (10 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rebuilds the app's shared client: it keeps its first build's context, and each test has a new Application. */
    static void rebuildClient() {
        TorlaVel.buildRetrofitInstance(app());
    }

    /** Starts the test's Application anew as in a new process: the session and foreground trackers hold an old one. */
    static void restartApp() {
        ReflectionHelpers.setStaticField(SessionTracker.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Foreground.class, "sInstance", null);
        app().onCreate();
    }

    /** The next activity the app started, checked to be the expected one. */
    static Intent nextActivity(Class<?> expected) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs the session-reporting services the app started, one after another, as Android would: each is created, handed
     * its intent and awaited until it stops itself. Returns their names.
     */
    static List<String> runSessionServices() {
        List<String> ran = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            for (Class<? extends Service> kind : SESSION_SERVICES) {
                if (kind.getName().equals(intent.getComponent().getClassName())) {
                    Service service = Robolectric.buildService(kind, intent).create().startCommand(0, 1).get();
                    await(() -> shadowOf(service).isStoppedBySelf());
                    ran.add(kind.getSimpleName());
                }
            }
        }
        return ran;
    }
}
