package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.phone.AudioWorkoutActivity;
import com.torlavel.challenge.phone.player.AudioService;
import com.torlavel.challenge.phone.utils.UIUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.server.TorlaVelServer;

/** The end of an audio workout: the completed event past 88 % and the player closing at the end. */
@RunWith(RobolectricTestRunner.class)
public class AudioCompletionJobTest {

    /** What the test started; destroyed after it, so nothing stays registered on the app's bus. */
    private final List<Object> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Object each = started.get(i);
            if (each instanceof ActivityController) {
                ((ActivityController<?>) each).pause().stop().destroy();
            } else {
                ((ServiceController<?>) each).destroy();
            }
        }
    }

    @Test
    public void pastEightyEightPercentTheWorkoutCountsAsCompletedAndTheEndClosesThePlayer() throws Exception {
        TorlaVelServer server = server();
        String email = "audio-complete@audio2.example.com";
        signIn(server, email, "active", Arrays.asList("workouts", "audio"));
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class,
                new Intent(app(), SyncService.class)).create().startCommand(0, 1);
        started.add(sync);
        await(() -> shadowOf(sync.get()).isStoppedBySelf());

        // Morning Walk lasts 1800 s: resumed at 1580 s, the next ten-second check (1590 s) is past 88 %.
        AudioWorkoutActivity first = open();
        await(() -> first.getMWorkoutSession() != null);
        assertTrue(TorlaVel.updateWorkoutTimecode(app(), first.getMWorkoutSession().getWorkoutSessionId(), 1580).isSuccessful());
        ((ActivityController<?>) started.remove(started.size() - 1)).pause().stop().destroy();
        AudioWorkoutActivity activity = open();
        await(() -> activity.getMWorkoutSession() != null && activity.getMWorkoutSession().getTimecode() == 1580);
        activity.findViewById(R.id.audio_resume_wrapper).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AudioWorkoutActivity.Companion.getPLAYER_FRAG()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runStartedServices();
        await(() -> completedEvents(server) == 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(220));
        runStartedServices();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AudioWorkoutActivity.Companion.getPLAYER_FRAG()));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AudioWorkoutActivity.Companion.getDETAILS_FRAG()));
    }

    private AudioWorkoutActivity open() {
        UIUtils.handleLink(app(), "workout:Audio-201", "test", null);
        ActivityController<AudioWorkoutActivity> controller = Robolectric.buildActivity(AudioWorkoutActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs every service started so far as Android would: one instance a class, handed each intent. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<?> running = null;
            for (Object each : started) {
                if (each instanceof ServiceController && ((ServiceController<?>) each).get().getClass().getName()
                        .equals(intent.getComponent().getClassName())) {
                    running = (ServiceController<?>) each;
                }
            }
            if (running != null && running.get() instanceof AudioService) {
                running.withIntent(intent).startCommand(0, 2);
            } else {
                started.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long completedEvents(TorlaVelServer server) {
        return server.events().stream().filter(event -> event.has("event")
                && "completed_workout_playback".equals(event.get("event").getAsString())).count();
    }
}
