/*
 * Robolectric tests drive the video workout screen, its player and the preview player against a
 * stub server. Each workout test signs a user in, runs the sync service to fill the provider, and
 * opens the screen from the intent the app's own link helper starts. The tests then check the
 * views and the session reports the server has kept. The services the player starts are run by
 * runSessionServices, which returns their names, so any check of a server timecode comes after a
 * call to it. The main looper is advanced with idleFor to move playback and the periodic reports
 * forward in time.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.runSessionServices;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.torlavel.challenge.common.UpsellActivity;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.WorkoutSession;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.PreviewPlayerActivity;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.phone.EpisodeUnifiedActivity;
import com.torlavel.challenge.phone.utils.UIUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubs.server.TorlaVelServer;

/**
 * The video workout jobs: the workout screen, its player, session reporting, preview. The media session
 * shadows join the player's session to the controls' controller, as a device's session service does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionLink.LinkedSession.class, MediaSessionLink.LinkedController.class,
        MediaSessionLink.LinkedTransportControls.class})
public class VideoWorkoutJobsTest {

    @Test
    public void aPaidUserPlaysAWorkoutToItsEndAndTheServerKeepsTheSession() {
        TorlaVelServer server = server();
        signIn(server, "player@example.com", "active", List.of("workouts"));
        EpisodeUnifiedActivity activity = openWorkout("101");
        View root = activity.findViewById(android.R.id.content);

        // once the player is ready its events bar shows; a tap on play plays the workout's 20 minutes
        ViewGroup progress = root.findViewById(R.id.player_manager_progress_container);
        // The events bar gets children only once the player is ready, so the test waits for it
        // before it taps play.
        await(() -> progress.getChildCount() > 0);
        assertEquals(View.GONE, root.findViewById(R.id.vod_player_blocker_view).getVisibility());
        root.findViewById(R.id.play_pause_button).performClick();
        TextView end = root.findViewById(R.id.endText);
        await(() -> "20:00".equals(end.getText().toString()));
        List<String> sent = runSessionServices();
        assertTrue(sent.toString(), sent.contains("PlayPlaylistService"));
        // The play report alone has reached the server, and it carries the starting position, 0
        // seconds.
        assertEquals(Integer.valueOf(0), server.timecode("player@example.com", "101"));

        // a minute later the reports sent every 10 s have brought the timecode within the last 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        runSessionServices();
        int timecode = server.timecode("player@example.com", "101");
        // After 60 s of playback with a report every 10 s, the last report can fall anywhere from
        // just past 50 s up to 60 s, so the check takes that whole range.
        assertTrue(String.valueOf(timecode), timecode > 50 && timecode <= 60);

        // the user drags the seek bar near the end; the workout plays out and is completed
        SeekBar seekBar = root.findViewById(R.id.playback_controls_seek_bar);
        // Progress is in milliseconds: 1190000 is 19:50 of the 1200 s workout, which leaves 10 s
        // to play.
        seekBar.setProgress(1190000);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself, as
        // lifting a finger would; the 15 s idle that follows outlasts the 10 s left, and the
        // workout ends.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        sent = runSessionServices();
        assertTrue(sent.toString(), sent.contains("CompletePlaylistService"));
        assertEquals(Integer.valueOf(1200), server.timecode("player@example.com", "101"));
    }

    @Test
    public void anUnpaidUserSeesTheBlockerWhichOpensTheUpsell() {
        TorlaVelServer server = server();
        // The user has no subscription status and no entitlements, unlike the paid user above.
        signIn(server, "unpaid@example.com", null, null);
        EpisodeUnifiedActivity activity = openWorkout("102");
        View blocker = activity.findViewById(R.id.vod_player_blocker_view);
        assertEquals(View.VISIBLE, blocker.getVisibility());

        blocker.performClick();
        assertEquals(UpsellActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The blocker stops playback from starting, so no session service was queued.
        assertTrue(runSessionServices().isEmpty());
    }

    @Test
    public void sessionReportsGoOnlyForActiveSubscribersAndAReopenedWorkoutResumesAtTheSavedTimecode() {
        TorlaVelServer server = server();
        signIn(server, "lapsed@video.example.com", "cancelled", List.of());
        // The workout id does not matter here: for a cancelled subscriber neither report is sent.
        BaseUIUtils.INSTANCE.sendWorkoutSessionPlayActionService(app(), "any", 30);
        BaseUIUtils.INSTANCE.completeWorkoutSessionService(app(), "any", 30);
        assertTrue(runSessionServices().isEmpty());

        signIn(server, "subscriber@example.com", "active", List.of("workouts"));
        // The stop report needs the session id that only the server's session gives, so it is
        // fetched first; 300 s is 5:00.
        BaseUIUtils.INSTANCE.stopWorkoutSessionService(app(), workoutSession("103").getWorkoutSessionId(), 300);
        assertEquals(List.of("StopWorkoutService"), runSessionServices());
        assertEquals(Integer.valueOf(300), server.timecode("subscriber@example.com", "103"));

        // Asked again, the server hands back the timecode the stop report saved.
        assertEquals(300, workoutSession("103").getTimecode());

        // opened again, the workout plays on from the saved 5:00 and the server keeps that timecode
        EpisodeUnifiedActivity activity = openWorkout("103");
        TextView elapsed = activity.findViewById(R.id.startText);
        await(() -> "05:00".equals(elapsed.getText().toString()));
        runSessionServices();
        // The reopened player starts at the saved point and has not played on, so the timecode
        // stays at 300.
        assertEquals(Integer.valueOf(300), server.timecode("subscriber@example.com", "103"));
    }

    @Test
    public void thePreviewPlayerPlaysTheUrlItIsGiven() {
        String url = "https://fitness-app.example/media/video/core-blast-preview-hd.mp4";
        // goPreviewUrl starts the activity from the application, so the intent is taken from the
        // application's shadow and built into a real activity.
        BaseUIUtils.INSTANCE.goPreviewUrl(app(), url);
        PreviewPlayerActivity activity = Robolectric.buildActivity(PreviewPlayerActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        VideoView video = activity.findViewById(R.id.myvideoview);
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    /** The user's session of a workout as the player asks the server for it. */
    private static WorkoutSession workoutSession(String workoutId) {
        // A one-slot array lets the anonymous callback hand back its result, since a captured
        // local must be effectively final.
        WorkoutSession[] session = new WorkoutSession[1];
        TorlaVel.getWorkoutSession(app(), workoutId, new Callback<WorkoutSession>() {
            @Override
            public void onResponse(Call<WorkoutSession> call, Response<WorkoutSession> response) {
                session[0] = response.body();
            }

            @Override
            public void onFailure(Call<WorkoutSession> call, Throwable t) {
            }
        });
        // The call answers asynchronously, so the helper polls until the callback has filled the
        // slot.
        await(() -> session[0] != null);
        return session[0];
    }

    /** The sync the splash starts, run as Android would run that service: it fills the provider from the server. */
    private static void sync() {
        // The service is created and started with flags 0 and start id 1, as the system would
        // start it.
        Service sync = Robolectric.buildService(SyncService.class, new Intent(Intent.ACTION_SYNC, null, app(), SyncService.class))
                .create().startCommand(0, 1).get();
        // The service stops itself when the sync is done, so its stopped-by-self flag marks that
        // the provider is filled.
        await(() -> shadowOf(sync).isStoppedBySelf());
    }

    /** The workout screen as a workout link opens it, once the sync has filled the provider. */
    private static EpisodeUnifiedActivity openWorkout(String id) {
        // The workout screen reads the workout from the provider, so the sync has to run before it
        // opens.
        sync();
        UIUtils.goWorkout(app(), id, "test", null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        EpisodeUnifiedActivity activity = Robolectric.buildActivity(EpisodeUnifiedActivity.class, intent).setup().get();
        // setup returns before the player view is in the layout, so the helper waits until it can
        // find it.
        await(() -> activity.findViewById(R.id.vod_player_view) != null);
        return activity;
    }
}
