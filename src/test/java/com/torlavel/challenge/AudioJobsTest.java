/*
 * Drives the app's audio workout flows end to end under Robolectric, against the test server each
 * test gets in setUp. A test signs a user in, stores the server's content through sync, opens
 * screens by following links as the app's lists do, taps views and then hands each service the app
 * started to a Robolectric controller itself, since nothing starts services on its own here.
 * Results are checked on the screen, on a media controller bound to the AudioService's session,
 * and in the events and timecodes the server recorded. Every activity and service started goes
 * into the static STARTED list, which tearDown destroys in reverse order.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;
import com.torlavel.challenge.common.UpsellActivity;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.AudioWorkoutActivity;
import com.torlavel.challenge.phone.CollectionActivity;
import com.torlavel.challenge.phone.DownloadsActivity;
import com.torlavel.challenge.phone.HomeActivity;
import com.torlavel.challenge.phone.otto.DisplayError;
import com.torlavel.challenge.phone.player.AudioService;
import com.torlavel.challenge.phone.player.DownloadWorkoutService;
import com.torlavel.challenge.phone.utils.UIUtils;

import fm.feed.android.playersdk.FeedAudioPlayer;
import fm.feed.android.playersdk.models.Artist;
import fm.feed.android.playersdk.models.AudioFile;
import fm.feed.android.playersdk.models.Release;
import fm.feed.android.playersdk.models.Station;
import fm.feed.android.playersdk.models.Track;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.TorlaVelServer;

/** The audio workout jobs: the audio screen, playback, music controls, downloads, collections and the paywall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionLink.LinkedSession.class, MediaSessionLink.LinkedController.class,
        MediaSessionLink.LinkedTransportControls.class})
public class AudioJobsTest {

    /** What a test started; destroyed after it, so nothing stays registered on the app's bus for the next test. */
    private static final List<Object> STARTED = new ArrayList<>();
    /** The started screens a later one covers, which Android has stopped. */
    private static final Set<Object> COVERED = new HashSet<>();

    // Set anew before each test; the event helpers and many server checks read it.
    private TorlaVelServer server;

    @Before
    public void setUp() {
        // Also stores the device id the app reads, so this must run before any sign-in or sync.
        server = server();
    }

    @After
    public void tearDown() {
        // Clears the stations a test provided, so a later test that provides none does not stream
        // the old ones.
        FeedAudioPlayer.provideStations(null);
        // Drops the free space registered by freeSpace, so the download checks of one test cannot
        // affect the next.
        ShadowStatFs.reset();
        // Walks backwards so later screens and services go before the ones they covered or were
        // started from, the reverse of how they were built.
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            Object started = STARTED.get(i);
            if (started instanceof ActivityController) {
                // Covered screens were already paused and stopped in start; stopping them again
                // would repeat lifecycle steps they have already passed, so only the screen still
                // on top is paused and stopped here.
                if (!COVERED.contains(started)) {
                    ((ActivityController<?>) started).pause().stop();
                }
                ((ActivityController<?>) started).destroy();
            } else {
                ((ServiceController<?>) started).destroy();
            }
        }
        // Both lists are static and would otherwise carry one test's controllers into the next.
        STARTED.clear();
        COVERED.clear();
    }

    @Test
    public void theAudioScreenShowsTheWorkoutAndOffersResumeOfASavedTimecode() {
        String email = "audio-screen@example.com";
        // Active subscription with both entitlements, so the workout is playable rather than
        // behind the paywall.
        signIn(server, email, "active", Arrays.asList("workouts", "audio"));
        sync();

        AudioWorkoutActivity first = openLink("workout:Audio-201", AudioWorkoutActivity.class);
        // The workout session arrives from the server on another thread; the views below are
        // filled only once it is set.
        await(() -> first.getMWorkoutSession() != null);
        assertEquals("Morning Walk", text(first, R.id.db365_workout_title_tv));
        assertEquals(View.VISIBLE, first.findViewById(R.id.audio_workout_details_play_button_iv).getVisibility());
        // No timecode has been saved yet, so the plain play button shows and the resume backdrop
        // stays hidden.
        assertEquals(View.GONE, first.findViewById(R.id.audio_details_resume_backdrop).getVisibility());

        // Saving 300 s and reopening swaps the two: play is hidden and resume is offered.
        AudioWorkoutActivity again = savedAt("Audio-201", 300);
        assertEquals(View.GONE, again.findViewById(R.id.audio_workout_details_play_button_iv).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.audio_details_resume_backdrop).getVisibility());
    }

    @Test
    public void playingAnAudioWorkoutStreamsVoiceAndFeedMusicAndKeepsTheTimecode() throws Exception {
        String email = "audio-play@example.com";
        signIn(server, email, "active", Arrays.asList("workouts", "audio"));
        sync();
        // The first station is the one playback should pick, as the later check of the active
        // station shows.
        FeedAudioPlayer.provideStations(Arrays.asList(station("easy", "Warm Song"), station("upbeat", "Fast Song"),
                station("calm", "Slow Song")));

        AudioWorkoutActivity activity = openLink("workout:Audio-202", AudioWorkoutActivity.class);
        ServiceController<AudioService> audio = play(activity);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AudioWorkoutActivity.Companion.getPLAYER_FRAG()));
        // The controller is built on the service's session token, so it reads the very state the
        // service publishes.
        MediaControllerCompat controller = new MediaControllerCompat(app(), audio.get().getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        // The AudioService runs in the foreground with notification 101, the same id press reads
        // its buttons from.
        assertEquals(101, shadowOf(audio.get()).getLastForegroundNotificationId());
        assertEquals("Warm Song", text(activity, R.id.audio_controls_song_title_tv));
        assertEquals("easy", FeedAudioPlayer.getLastInstance().getActiveStation().getName());
        // Play asks services to report the session; running them lets the started-playback event
        // reach the server.
        runStartedServices();
        await(() -> events().contains("started_workout_playback"));

        // Ten seconds of playback go by on the main looper's clock; the periodic timecode report
        // it triggers is run next and the server should then hold 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runStartedServices();
        await(() -> Integer.valueOf(10).equals(server.timecode(email, "Audio-202")));

        // (positions in whole seconds: Robolectric's view frames move the clock a little on each tap)
        tap(activity, R.id.audio_fast_forward_btn);
        // Fast-forward from 10 s lands at 25 s, a 15 s step.
        assertEquals(25, controller.getPlaybackState().getPosition() / 1000);
        tap(activity, R.id.play_pause_button);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertEquals(FeedAudioPlayer.State.PAUSED, FeedAudioPlayer.getLastInstance().getState());
        // Pausing starts the AudioService again and a timecode report; the running service gets
        // its intent, so the server stores the paused position of 25 s.
        runStartedServices(audio);
        await(() -> Integer.valueOf(25).equals(server.timecode(email, "Audio-202")));
        tap(activity, R.id.audio_rewind_btn);
        // Rewind steps back 15 s, from 25 s to 10 s.
        assertEquals(10, controller.getPlaybackState().getPosition() / 1000);
        // the controls show the elapsed and remaining time of the 1500 s workout, and seek
        SeekBar position = activity.findViewById(R.id.audio_seekbar);
        // The seek bar works in milliseconds, so 1500 s becomes 1500000.
        assertEquals(1500000, position.getMax());
        drag(position, 600000);
        assertEquals(600000, controller.getPlaybackState().getPosition());
        assertEquals("10:00", text(activity, R.id.audio_current_time_tv));
        // At 600000 ms the elapsed time is 10:00 and 1500000 minus 600000 leaves 900000 ms, shown
        // as -15:00.
        assertEquals("-15:00", text(activity, R.id.audio_duration_tv));
        // the notification's play button reaches the service too
        press(audio, 1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        // Back from the player returns to the details fragment and ends playback.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AudioWorkoutActivity.Companion.getDETAILS_FRAG()));
        runStartedServices(audio);
        // The AudioService handles that end by stopping itself once its pending intents are run.
        assertTrue(shadowOf(audio.get()).isStoppedBySelf());
    }

    @Test
    public void theMusicSliderAndMuteBoxSetTheMusicVolume() throws Exception {
        signIn(server, "audio-music@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        FeedAudioPlayer.provideStations(Collections.singletonList(station("easy", "Warm Song")));
        AudioWorkoutActivity activity = openLink("workout:Audio-202", AudioWorkoutActivity.class);
        play(activity);
        FeedAudioPlayer feed = FeedAudioPlayer.getLastInstance();
        SeekBar slider = activity.findViewById(R.id.playback_controls_seek_bar);
        CheckBox mute = activity.findViewById(R.id.audio_control_mute_cb);
        // 0.25 is the music volume playback starts with, before the slider is touched.
        assertEquals(0.25f, feed.getVolume(), 0.0001f);

        drag(slider, 100);
        // The slider at 100 gives 0.35; the mute box below has to bring back exactly this value.
        assertEquals(0.35f, feed.getVolume(), 0.0001f);
        mute.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Muting pauses the music player outright and moves the slider to 0 rather than just
        // lowering the volume.
        assertEquals(FeedAudioPlayer.State.PAUSED, feed.getState());
        assertEquals(0, slider.getProgress());
        mute.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unmuting resumes playback and puts the slider and volume back where they were before
        // muting.
        assertEquals(FeedAudioPlayer.State.PLAYING, feed.getState());
        assertEquals(100, slider.getProgress());
        assertEquals(0.35f, feed.getVolume(), 0.0001f);

        // dragged to 0 it mutes; unmuting by the box restores the default volume, not silence
        drag(slider, 0);
        // A slider dragged to 0 checks the mute box itself and pauses the music.
        assertTrue(mute.isChecked());
        assertEquals(FeedAudioPlayer.State.PAUSED, feed.getState());
        mute.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no volume remembered above 0, unmuting falls back to the starting slider value of
        // 50 and volume of 0.25.
        assertEquals(50, slider.getProgress());
        assertEquals(0.25f, feed.getVolume(), 0.0001f);
    }

    @Test
    public void theMusicFadesOutOverTheLastTenSeconds() {
        signIn(server, "audio-fade@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        FeedAudioPlayer.provideStations(Collections.singletonList(station("easy", "Warm Song")));
        // Run Intervals lasts 1500 s: resumed 20 s before its end
        play(savedAt("Audio-202", 1480), R.id.audio_resume_wrapper);
        FeedAudioPlayer feed = FeedAudioPlayer.getLastInstance();
        // 20 s were left; after 8 s, 12 s remain, still outside the last ten seconds, so the
        // volume is untouched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(0.25f, feed.getVolume(), 0.0001f);
        // After 15 s in all only 5 s remain: halfway through the fade, so 0.25 has dropped to
        // about 0.125, within the 0.005 allowed for timer steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0.125f, feed.getVolume(), 0.005f);
    }

    @Test
    public void pastEightyEightPercentTheWorkoutCountsAsCompletedAndTheEndClosesThePlayer() throws Exception {
        signIn(server, "audio-complete@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        // Morning Walk lasts 1800 s: resumed at 1580 s, the next ten-second check (1590 s) is past 88 %.
        AudioWorkoutActivity activity = savedAt("Audio-201", 1580);
        ServiceController<AudioService> audio = play(activity, R.id.audio_resume_wrapper);
        String session = activity.getMWorkoutSession().getWorkoutSessionId();
        // Runs the reports that playback started, so the completion event later can be matched to
        // this session.
        runStartedServices(audio);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AudioWorkoutActivity.Companion.getPLAYER_FRAG()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runStartedServices(audio);
        // The completion event is looked up by this session's id, so another session's event
        // cannot satisfy the wait.
        await(() -> event("completed_workout_playback", session) != null);

        // Another 220 s bring the position from 1590 s to 1810 s, past the 1800 s end, which
        // closes the player fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(220));
        runStartedServices(audio);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AudioWorkoutActivity.Companion.getPLAYER_FRAG()));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AudioWorkoutActivity.Companion.getDETAILS_FRAG()));
    }

    @Test
    public void downloadFetchesBothFilesAndRemoveDeletesThem() {
        signIn(server, "audio-download@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        // With the Wi-Fi-only setting left on, the download stops before fetching, as the checks
        // test shows.
        wifiOnlyOff();
        // A million blocks of 4 KB leave ample room for the two 4096-byte files.
        freeSpace(1000000);
        AudioWorkoutActivity activity = openLink("workout:Audio-201", AudioWorkoutActivity.class);
        await(() -> activity.getMWorkoutSession() != null);
        assertEquals("Download workout", text(activity, R.id.curr_download_tv));

        activity.findViewById(R.id.download_btn).performClick();
        // The button only asks for the DownloadWorkoutService; it does nothing until run here, and
        // its result arrives from other threads, hence the wait.
        runService(DownloadWorkoutService.class);
        await(() -> "Downloaded".equals(text(activity, R.id.curr_download_tv)));
        assertEquals("Remove", text(activity, R.id.download_btn));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.audio_download_progressBar)).getProgress());
        // Each file is kept in the app's private files under the workout id plus _workout or
        // _music, the same names downloaded writes.
        assertEquals(4096, app().getFileStreamPath("Audio-201_workout").length());
        assertEquals(4096, app().getFileStreamPath("Audio-201_music").length());

        // Once downloaded the same button reads Remove, and tapping it deletes both files at once.
        activity.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download workout", text(activity, R.id.curr_download_tv));
        assertFalse(app().getFileStreamPath("Audio-201_workout").exists());
        assertFalse(app().getFileStreamPath("Audio-201_music").exists());
    }

    @Test
    public void theDownloadsListShowsDownloadedWorkoutsAndOpensThem() throws Exception {
        signIn(server, "audio-downloads@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        // No files exist yet, so the list shows its empty state.
        DownloadsActivity empty = openLink("download", DownloadsActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.downloads_empty_wrapper).getVisibility());

        // Written straight to the app's files, without the download service, so the list finds
        // them on its next opening.
        downloaded("Audio-201", "morning-walk");
        DownloadsActivity downloads = openLink("download", DownloadsActivity.class);
        RecyclerView list = downloads.findViewById(R.id.downloads_rv);
        // The list's adapter is filled from another thread; children exist only once it has laid
        // them out.
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(View.GONE, downloads.findViewById(R.id.downloads_empty_wrapper).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Morning Walk", ((TextView) list.getChildAt(0).findViewById(R.id.collection_item_title_tv)).getText().toString());

        list.getChildAt(0).findViewById(R.id.collection_item_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(AudioWorkoutActivity.class.getName(), opened.getComponent().getClassName());
        // The card opens the audio screen with the workout id in the extra the audio screen reads.
        assertEquals("Audio-201", opened.getStringExtra("workout_code_key"));
    }

    @Test
    public void theAudioSectionListsCollectionsAndACollectionOpensItsWorkouts() {
        signIn(server, "audio-collections@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // The audio link is handled within the home screen itself, not by starting a new activity.
        UIUtils.handleLink(home, "audio", "test", null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView collections = home.findViewById(R.id.collection_list_rv);
        assertNotNull(collections);
        // Every collection the app stores is listed, not only audio ones.
        assertEquals(Utils.INSTANCE.getAllCollections(app()).size(), collections.getAdapter().getItemCount());
        View audio = null;
        // Only children already laid out are searched, so the audio collection must be among the
        // first visible rows.
        for (int i = 0; i < collections.getChildCount(); i++) {
            View item = collections.getChildAt(i);
            if ("Audio Coaching".equals(((TextView) item.findViewById(R.id.collection_item_title_tv)).getText().toString())) {
                audio = item;
            }
        }
        assertNotNull(audio);
        audio.findViewById(R.id.collection_item_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), intent.getComponent().getClassName());
        // The collection screen learns which collection to show from this extra.
        assertEquals("audio", intent.getStringExtra("collection_code_key"));

        CollectionActivity collection = start(CollectionActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio Coaching", text(collection, R.id.single_collection_title_tv));
        RecyclerView items = collection.findViewById(R.id.single_collection_items_rv);
        assertEquals("Morning Walk", ((TextView) items.getChildAt(0).findViewById(R.id.collection_item_title_tv)).getText().toString());
        items.getChildAt(0).findViewById(R.id.collection_item_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(AudioWorkoutActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Audio-201", opened.getStringExtra("workout_code_key"));
    }

    @Test
    public void withoutTheAudioEntitlementTheSectionShowsTheFreeWorkoutsAndLearnMore() {
        signIn(server, "audio-roadblock@example.com", "active", Collections.singletonList("workouts"));
        sync();
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        UIUtils.handleLink(home, "audio", "test", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the audio entitlement the collection list is never inflated, so looking it up
        // finds nothing.
        assertNull(home.findViewById(R.id.collection_list_rv));
        RecyclerView free = home.findViewById(R.id.audio_roadblock_items_rv);
        await(() -> free.getAdapter() != null && free.getChildCount() > 0);
        // Only the one free workout is offered in place of the collections.
        assertEquals(1, free.getAdapter().getItemCount());
        assertEquals("Easy Stroll", ((TextView) free.getChildAt(0).findViewById(R.id.collection_item_title_tv)).getText().toString());

        home.findViewById(R.id.audio_roadblock_learn_more_btn).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Learn more can start other activities first; started activities are skipped until the
        // upsell screen turns up, and the loop ends at null if it never does.
        while (intent != null && !intent.getComponent().getClassName().equals(UpsellActivity.class.getName())) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull(intent);
    }

    @Test
    public void bothDownloadedFilesArePlayedLocallyInsteadOfStreamedMusic() {
        signIn(server, "audio-local@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        FeedAudioPlayer.provideStations(Collections.singletonList(station("easy", "Warm Song")));
        // Taken before the workout starts, so the check below can tell whether playback built a
        // new music player.
        FeedAudioPlayer before = FeedAudioPlayer.getLastInstance();
        downloaded("Audio-202", "run-intervals");
        AudioWorkoutActivity activity = openLink("workout:Audio-202", AudioWorkoutActivity.class);
        play(activity);
        // The same instance means no streaming player was made: the downloaded music file plays
        // instead.
        assertSame(before, FeedAudioPlayer.getLastInstance());
        runStartedServices();
        String session = activity.getMWorkoutSession().getWorkoutSessionId();
        await(() -> event("started_workout_playback", session) != null);
        // The started event names the music that played, here the local file's tag rather than a
        // station.
        assertEquals("JinglePunks_On", event("started_workout_playback", session).get("music").getAsString());
    }

    @Test
    public void sessionCallsAreSentForSubscribersOnly() throws Exception {
        String email = "audio-free@example.com";
        // No subscription state is given, so the user stays unpaid.
        signIn(server, email, null, null);
        sync();
        AudioWorkoutActivity activity = openLink("workout:Audio-203", AudioWorkoutActivity.class);
        ServiceController<AudioService> audio = play(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        MediaControllerCompat controller = new MediaControllerCompat(app(), audio.get().getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        List<String> started = new ArrayList<>();
        // Drains every service the app asked for, keeping their short class names.
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            started.add(intent.getComponent().getShortClassName());
        }
        // General events are still sent, while the session services that report playback and the
        // timecode are not started at all.
        assertTrue(started.contains(".common.service.DBEventsService"));
        assertFalse(started.contains(".common.service.PlayPlaylistService"));
        assertFalse(started.contains(".common.service.UpdateTimecodeService"));
        // The server's timecode for the workout stays 0 because no report was sent.
        assertEquals(Integer.valueOf(0), server.timecode(email, "Audio-203"));
    }

    @Test
    public void resumeStartsAtTheSavedTimecode() throws Exception {
        signIn(server, "audio-resume@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        AudioWorkoutActivity activity = savedAt("Audio-201", 300);
        // Resume only starts the AudioService; the service is run below, after the drag.
        tap(activity, R.id.audio_resume_wrapper);
        // a drag on the controls before they reach the player's session seeks nothing
        SeekBar position = activity.findViewById(R.id.audio_seekbar);
        // The drag begins and ends before the player's session is bound, so it must not move
        // playback to 0.
        shadowOf(position).getOnSeekBarChangeListener().onStartTrackingTouch(position);
        drag(position, 0);
        ServiceController<AudioService> audio = runService(AudioService.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Both the session and the seek bar show the saved 300 s once the service runs; a seek to
        // 0 would show 0.
        assertEquals(300, new MediaControllerCompat(app(), audio.get().getSessionToken()).getPlaybackState().getPosition() / 1000);
        assertEquals(300, position.getProgress() / 1000);
    }

    @Test
    public void downloadsStopOffWifiWithoutSpaceAndOnCancel() {
        signIn(server, "audio-checks@example.com", "active", Arrays.asList("workouts", "audio"));
        sync();
        List<String> errors = new ArrayList<>();
        // Collects the error texts the download posts on the app's bus.
        Object listener = new Object() {
            @Subscribe
            public void error(DisplayError error) {
                errors.add(error.getError());
            }
        };
        // Unregistered in finally, so a failed check cannot leave the listener on the shared bus
        // for later tests.
        BusProvider.getInstance().register(listener);
        try {
            AudioWorkoutActivity activity = openLink("workout:Audio-201", AudioWorkoutActivity.class);
            await(() -> activity.getMWorkoutSession() != null);

            activity.findViewById(R.id.download_btn).performClick();
            runService(DownloadWorkoutService.class);
            // The Wi-Fi-only setting is still on from a fresh install, so the first download stops
            // with this error.
            await(() -> errors.contains("Cannot Download. You are not on wifi."));

            wifiOnlyOff();
            // One 4 KB block is too little room for the two files, so the download stops with a
            // space error and writes no workout file.
            freeSpace(1);
            activity.findViewById(R.id.download_btn).performClick();
            runService(DownloadWorkoutService.class);
            await(() -> errors.contains("Not enough space"));
            assertFalse(app().getFileStreamPath("Audio-201_workout").exists());

            freeSpace(1000000);
            // Slows the server's media so the download is still running when Cancel is tapped.
            server.slowMedia(200);
            activity.findViewById(R.id.download_btn).performClick();
            DownloadWorkoutService service = runService(DownloadWorkoutService.class).get();
            await(() -> "Downloading...".equals(text(activity, R.id.curr_download_tv)));
            assertEquals("Cancel", text(activity, R.id.download_btn));
            activity.findViewById(R.id.download_btn).performClick();
            // Cancel makes the running download stop itself and remove what it had written.
            await(() -> shadowOf(service).isStoppedBySelf());
            await(() -> "Download workout".equals(text(activity, R.id.curr_download_tv)));
            assertFalse(app().getFileStreamPath("Audio-201_workout").exists());
            assertFalse(app().getFileStreamPath("Audio-201_music").exists());

            // another workout's screen keeps its own state while this download runs and is cancelled
            downloaded("Audio-202", "run-intervals");
            activity.findViewById(R.id.download_btn).performClick();
            DownloadWorkoutService again = runService(DownloadWorkoutService.class).get();
            AudioWorkoutActivity other = openLink("workout:Audio-202", AudioWorkoutActivity.class);
            await(() -> other.getMWorkoutSession() != null);
            // Waiting until over 1024 bytes of the workout file exist ensures the download is
            // under way before it is cancelled.
            await(() -> app().getFileStreamPath("Audio-201_workout").length() > 1024);
            assertEquals("Downloaded", text(other, R.id.curr_download_tv));
            // Cancelling by workout id from outside any screen must leave the other workout's
            // Downloaded state alone.
            DownloadWorkoutService.Companion.cancelActionDownload("Audio-201");
            await(() -> shadowOf(again).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Downloaded", text(other, R.id.curr_download_tv));
        } finally {
            BusProvider.getInstance().unregister(listener);
            // Media speed is restored for later tests even when a check above fails.
            server.slowMedia(0);
        }
    }

    /** Stores the server's content the way the app does: its SyncService, run as Android runs a started service. */
    private static void sync() {
        // Robolectric starts no services by itself, so the SyncService is created and given its
        // start command here.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class,
                new Intent(app(), SyncService.class)).create().startCommand(0, 1);
        // Kept so tearDown destroys it along with everything else the test started.
        STARTED.add(sync);
        // The service stops itself when its work is stored, which is what the wait detects.
        await(() -> shadowOf(sync.get()).isStoppedBySelf());
    }

    /** Follows a link the way the app's lists do, and starts the activity it opens. */
    private static <T extends android.app.Activity> T openLink(String link, Class<T> expected) {
        // The link makes the app start an activity; the started intent is taken off the queue and
        // checked before the activity is built from it.
        UIUtils.handleLink(app(), link, "test", null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    private static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // the new screen covers the ones before it, which Android stops
        for (Object started : STARTED) {
            // COVERED.add is true only the first time, so each earlier screen is paused and
            // stopped once, however many screens follow.
            if (started instanceof ActivityController && COVERED.add(started)) {
                ((ActivityController<?>) started).pause().stop();
            }
        }
        // setup runs the full lifecycle up to resumed, and the idle lets posted work finish before
        // the test reads views.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Taps play on the audio screen and runs the AudioService it starts. */
    private static ServiceController<AudioService> play(AudioWorkoutActivity activity) {
        // Play is offered only once the workout session is loaded, hence the wait first.
        await(() -> activity.getMWorkoutSession() != null);
        return play(activity, R.id.audio_workout_details_play_button_iv);
    }

    /** Taps that view of the audio screen (play, resume or start over) and runs the AudioService it starts. */
    private static ServiceController<AudioService> play(AudioWorkoutActivity activity, int view) {
        tap(activity, view);
        // Takes the AudioService intent the tap queued; other intents queued before it are dropped
        // by runService.
        ServiceController<AudioService> audio = runService(AudioService.class);
        shadowOf(Looper.getMainLooper()).idle();
        return audio;
    }

    /** Saves a timecode (s) for the workout's session, then opens its audio screen again, which offers resume. */
    private static AudioWorkoutActivity savedAt(String id, int seconds) {
        AudioWorkoutActivity first = openLink("workout:" + id, AudioWorkoutActivity.class);
        await(() -> first.getMWorkoutSession() != null);
        // Stores the timecode through the app's own API call for this screen's session; the second
        // opening then loads it back.
        assertTrue(TorlaVel.updateWorkoutTimecode(app(), first.getMWorkoutSession().getWorkoutSessionId(), seconds).isSuccessful());
        AudioWorkoutActivity again = openLink("workout:" + id, AudioWorkoutActivity.class);
        await(() -> again.getMWorkoutSession() != null);
        // The reopened screen must see the saved seconds, so resume is offered at that point.
        assertEquals(seconds, again.getMWorkoutSession().getTimecode());
        return again;
    }

    private static void tap(android.app.Activity activity, int view) {
        activity.findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(SeekBar bar, int progress) {
        // setProgress alone is like a drag in progress; the listener acts when the touch ends, so
        // that callback is invoked by hand.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Wi-Fi-only download setting turned off. */
    private static void wifiOnlyOff() {
        // Turns off the Wi-Fi-only check, which otherwise stops downloads here.
        Utils.INSTANCE.saveDownloadWifi(PreferenceManager.getDefaultSharedPreferences(app()), false);
    }

    /** Free space on the device's data partition, in 4 KB blocks. */
    private static void freeSpace(int blocks) {
        // The same count is given as free and available blocks out of a million, each 4 KB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, blocks, blocks);
    }

    /** The two files a finished download leaves: the workout's voice and music from the server, by their file name. */
    private static void downloaded(String id, String name) {
        try {
            // Each workout needs two files, the voice as _workout and the music as _music.
            for (String kind : new String[] {"workout", "music"}) {
                URL url = new URL("https://fitness-app.example/media/audio/" + name + (kind.equals("workout") ? "-voice" : "-music") + ".mp3");
                // Reads the whole file from the server's media and writes it under the name the
                // app looks up.
                try (InputStream in = url.openStream(); FileOutputStream out = app().openFileOutput(id + "_" + kind, Context.MODE_PRIVATE)) {
                    out.write(in.readAllBytes());
                }
            }
        } catch (IOException e) {
            // A failed fetch fails the test outright, rather than leaving a half-written download.
            throw new AssertionError(e);
        }
    }

    /** The properties of the first event of that name the server holds for the workout session, or null. */
    private JsonObject event(String name, String session) {
        for (JsonObject event : server.events()) {
            JsonObject properties = event.getAsJsonObject("properties");
            // Events missing a name, properties or a session id are skipped rather than failing.
            if (event.has("event") && name.equals(event.get("event").getAsString()) && properties != null
                    && properties.has("workout_session_id") && session.equals(properties.get("workout_session_id").getAsString())) {
                return properties;
            }
        }
        return null;
    }

    /** Runs the next started service of the class as Android would: created, then handed its intent. */
    private static <T extends Service> ServiceController<T> runService(Class<T> type) {
        Intent intent;
        // Started intents of other classes are taken off the queue and dropped on the way to a
        // match.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                STARTED.add(service);
                return service;
            }
        }
        // Nothing queued of this class means the app never asked for the service.
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /**
     * Runs every service started so far as Android would; an intent for the running service goes to it, others to a
     * new instance (the session services answer from their worker threads).
     */
    private static void runStartedServices(ServiceController<?>... running) {
        Intent intent;
        // The running service already had start id 1 from runService, so later commands to it
        // count on from 2.
        int startId = 2;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            boolean handed = false;
            for (ServiceController<?> service : running) {
                // A running service of the intent's class gets the intent, as Android would
                // deliver it to the instance that lives.
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    service.withIntent(intent).startCommand(0, startId++);
                    handed = true;
                }
            }
            if (!handed) {
                try {
                    // Any other service class is created fresh, started, and kept for tearDown.
                    STARTED.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create().startCommand(0, 1));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets its work post the next started service, which the loop
            // then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses a button of the service's media notification (0 rewind, 1 play/pause, 2 fast-forward). */
    private static void press(ServiceController<AudioService> audio, int button) throws Exception {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The action's pending intent asks the service for the command; runStartedServices then
        // delivers it to the running instance.
        shadowOf(notifications).getNotification(101).actions[button].actionIntent.send();
        runStartedServices(audio);
    }

    private List<String> events() {
        List<String> names = new ArrayList<>();
        // Names only, in the order the server received them, skipping entries with no name.
        for (JsonObject event : server.events()) {
            if (event.has("event")) {
                names.add(event.get("event").getAsString());
            }
        }
        return names;
    }

    private static Station station(String name, String song) {
        // Each station plays a single track by the given song title.
        return new Station(name, Collections.singletonList(new AudioFile(new Track(song), new Artist("Band"),
                new Release("Album"), 180f)));
    }

    private static String text(android.app.Activity activity, int id) {
        // Works only for views that are TextViews; any other view id throws a ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
