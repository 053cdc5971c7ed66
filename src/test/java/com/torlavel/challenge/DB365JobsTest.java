/*
 * Robolectric tests of the 365 screen, Best of 365 and the premium screen, all reached from Home
 * as a paid user. setUp empties the bus's handler and producer maps by reflection and restarts the
 * app. home() then launches the splash with the launcher intent, runs the SyncService and
 * Db365Service it started, and builds Home from the next started activity. Tests open screens by
 * posting HandleLinkClick and change the stub server's schedule, queuing undo actions in restore.
 * tearDown destroys the schedule service, runs the undo actions, then pauses, stops and destroys
 * every recorded screen.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.nextActivity;
import static com.torlavel.challenge.AppTestSupport.restartApp;
import static com.torlavel.challenge.AppTestSupport.runSessionServices;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torlavel.challenge.common.UpsellActivity;
import com.torlavel.challenge.common.db365.Db365Service;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.HandleLinkClick;
import com.torlavel.challenge.common.otto.UpdateDB365DataEvent;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.BestOf365Activity;
import com.torlavel.challenge.phone.EpisodeUnifiedActivity;
import com.torlavel.challenge.phone.HomeActivity;
import com.torlavel.challenge.phone.SpotlightActivity;
import com.torlavel.challenge.phone.frag.BestOf365Fragment;
import com.torlavel.challenge.phone.frag.DB365Fragment;
import com.torlavel.challenge.phone.frag.LibraryFragment;
import com.torlavel.challenge.phone.frag.PremiumFragment;
import com.torlavel.challenge.phone.frag.ProgramsFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.TorlaVelServer;

/**
 * The 365 jobs: the 365 screen fed by the schedule service, Best of 365, and the premium screen. The media session
 * shadows join the player's session to the controls' controller, as a device's session service does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionLink.LinkedSession.class, MediaSessionLink.LinkedController.class,
        MediaSessionLink.LinkedTransportControls.class})
public class DB365JobsTest {

    // The Db365Service controller that home() builds when the app starts that service. It stays
    // null in a test that never reaches Home, hence the check in tearDown.
    private ServiceController<Db365Service> schedule;
    // Undo actions for changes made to the stub server's schedule, run in the order they were
    // added.
    private final List<Runnable> restore = new ArrayList<>();
    // Every activity controller a test built, closed in tearDown. A controller that a test has
    // already stopped is taken out of the list first.
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * As in a new process: the bus still holds earlier tests' screens, so they are dropped and this test's Application
     * starts again, to start its session's services.
     */
    @Before
    public void setUp() {
        ((Map<?, ?>) ReflectionHelpers.getField(BusProvider.getInstance(), "handlersByType")).clear();
        ((Map<?, ?>) ReflectionHelpers.getField(BusProvider.getInstance(), "producersByType")).clear();
        // The bus maps are emptied first, so the only registrations left afterwards are those the
        // restarted app and this test's screens make.
        restartApp();
    }

    @After
    public void tearDown() {
        if (schedule != null) {
            schedule.destroy();
        }
        // Puts the schedule slots back the way they were before the test changed them.
        restore.forEach(Runnable::run);
        // the test's screens leave the bus, as they would when closed
        started.forEach(controller -> controller.pause().stop().destroy());
    }

    /**
     * Home as a paid user reaches it from the launcher: the splash's sync fills the provider, and the schedule service
     * the app starts for the session runs as Android would run it.
     */
    private ActivityController<HomeActivity> home(String email, List<String> entitlements) {
        // "active" plus the given entitlements makes the user paid. The entitlement list decides
        // what the 365 and premium screens unlock.
        signIn(server(), email, "active", entitlements);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The splash is recorded so that tearDown closes it too.
        started.add(Robolectric.buildActivity(SpotlightActivity.class, launch).setup());
        // Advances the main looper by 700 ms so the splash's timed work runs before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Drains every started service intent. SyncService fills the provider, Db365Service is
        // kept for the tests, and any other service is consumed without running.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(SyncService.class.getName())) {
                Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
            } else if (name.equals(Db365Service.class.getName())) {
                schedule = Robolectric.buildService(Db365Service.class, intent).create().startCommand(0, 1);
            }
        }
        assertNotNull("the app started no Db365Service", schedule);
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
        started.add(home);
        ViewGroup rows = home.get().findViewById(R.id.home_container);
        // More than three children means the server's rows are laid out, not just Home's fixed
        // views.
        await(() -> rows.getChildCount() > 3);
        return home;
    }

    /** Follows a link as a Home card does, and returns the screen Home then shows. */
    private static Fragment open(HomeActivity home, String link) {
        // "test" is passed as the link's source. Idling lets the fragment transaction the link
        // triggers commit before the content frame is read.
        BusProvider.getInstance().post(new HandleLinkClick(link, "test", null));
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The titles a workout grid shows once its loader has filled it. */
    private static List<String> titles(RecyclerView grid) {
        // Only laid-out children are read, so the list holds the items on screen, not the
        // adapter's full count.
        await(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.workout_item_title_tv);
            // A child without a title view adds null, so a wrong layout shows up as a list
            // mismatch rather than a NullPointerException.
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    /** Puts an episode starting in that many minutes in the schedule's slot, until the test ends. */
    private void scheduleIn(TorlaVelServer server, String slot, JsonObject from, long minutes) {
        // The copy leaves the template untouched, so one episode object can seed several slots.
        JsonObject episode = from.deepCopy();
        // The start time is in epoch seconds, so 119 minutes adds 7140 seconds to the current
        // time.
        episode.addProperty("scheduled_start_time", System.currentTimeMillis() / 1000 + minutes * 60);
        // server.schedule returns the slot's previous episode, which the undo action puts back.
        JsonObject held = server.schedule(slot, episode);
        restore.add(() -> server.schedule(slot, held));
    }

    @Test
    public void the365LinkShowsTheEpisodeOnAirAndTheWelcomeOnce() {
        HomeActivity home = home("live@example.com", Collections.singletonList("workouts")).get();
        // The "365" link opens the 365 fragment in Home's content frame.
        assertTrue(open(home, "365") instanceof DB365Fragment);
        View screen = home.findViewById(R.id.content_frame);

        // the schedule service answers the screen's request: the current episode is on air, in the player
        await(() -> "Tuesday Tempo".equals(text(screen, R.id.db365_workout_title_tv)));
        assertEquals("On-Air", text(screen, R.id.db365_countdown_tv));
        assertEquals(View.GONE, screen.findViewById(R.id.db365_countdown_time_tv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.vod_player_blocker_view).getVisibility());
        // Child views in the player container show that a player was attached for the on-air
        // episode.
        assertTrue(((ViewGroup) screen.findViewById(R.id.vod_player_view)).getChildCount() > 0);

        // the welcome shows the first time only
        DialogFragment welcome = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_db_365_welcome");
        // On the first visit the welcome dialog fragment is found by its tag.
        assertNotNull(welcome);
        welcome.getDialog().findViewById(R.id.db365_dialog_dismiss_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing it stores the shown flag, which keeps it from opening on the next visit.
        assertTrue(Utils.INSTANCE.isDB365WelcomeShown(home));
        // Going to Home and back through the drawer opens the 365 screen afresh.
        home.findViewById(R.id.drawer_item_home).performClick();
        home.findViewById(R.id.drawer_item_db365).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DB365Fragment);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_db_365_welcome"));
    }

    @Test
    public void offAirTheLastEpisodeShowsWithACountdownOnlyWhenTheNextIsUnderThreeHoursAway() {
        TorlaVelServer server = server();
        // Emptying the current slot leaves nothing on air, so the screen falls back to the last
        // episode. The original current episode is kept for the undo action.
        JsonObject current = server.schedule("current_episode", null);
        restore.add(() -> server.schedule("current_episode", current));
        // The upcoming slot gets a copy of the current episode that starts 119 minutes from now.
        scheduleIn(server, "upcoming_episode", current, 119);
        HomeActivity home = home("vod@example.com", Collections.singletonList("workouts")).get();
        open(home, "365");
        View screen = home.findViewById(R.id.content_frame);

        await(() -> "Monday Mobility".equals(text(screen, R.id.db365_workout_title_tv)));
        assertEquals(home.getString(R.string.db_365_next_workout), text(screen, R.id.db365_countdown_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.db365_countdown_time_tv).getVisibility());
        // The countdown starts near 01:59:00, and the seconds that pass before it is drawn can
        // bring it to 01:58, so both minutes are accepted. The text itself serves as the failure
        // message.
        assertTrue(text(screen, R.id.db365_countdown_time_tv), text(screen, R.id.db365_countdown_time_tv).matches("01:5[89]:\\d\\d"));

        // the next episode moves to four hours away; a refresh shows the daily text without a countdown
        scheduleIn(server, "upcoming_episode", current, 240);
        // The update event makes the screen ask the schedule service again.
        BusProvider.getInstance().post(new UpdateDB365DataEvent());
        // At 240 minutes the next episode is more than three hours away, where at 119 it was
        // under, so the countdown gives way to the daily text.
        await(() -> home.getString(R.string.db_365_new_workout).equals(text(screen, R.id.db365_countdown_tv)));
        assertEquals(View.GONE, screen.findViewById(R.id.db365_countdown_time_tv).getVisibility());
    }

    @Test
    public void aUserWatchingTheLastEpisodeSwitchesToTheLiveOneWhichReportsToItsSession() {
        TorlaVelServer server = server();
        JsonObject current = server.schedule("current_episode", null);
        restore.add(() -> server.schedule("current_episode", current));
        JsonObject last = server.schedule("last_episode", null);
        restore.add(() -> server.schedule("last_episode", last));
        // The last episode is copied with its state set to "published" and put back in its slot.
        // The original is kept for the undo action.
        JsonObject published = last.deepCopy();
        published.addProperty("state", "published");
        server.schedule("last_episode", published);
        HomeActivity home = home("switch@example.com", Collections.singletonList("workouts")).get();
        open(home, "365");
        View screen = home.findViewById(R.id.content_frame);
        await(() -> "Monday Mobility".equals(text(screen, R.id.db365_workout_title_tv)));
        ViewGroup progress = screen.findViewById(R.id.player_manager_progress_container);
        // Passing null accepts the first progress view that appears.
        playEpisode(screen, null);

        // the live episode starts; a refresh offers the switch, which plays it under the user's session of its id
        server.schedule("current_episode", current);
        BusProvider.getInstance().post(new UpdateDB365DataEvent());
        View watchLive = screen.findViewById(R.id.db_365_watch_now_btn);
        await(() -> watchLive.getVisibility() == View.VISIBLE);
        // The last episode's progress view is kept so playEpisode waits for the live episode's own
        // player.
        View lastEpisodeProgress = progress.getChildAt(0);
        watchLive.performClick();
        playEpisode(screen, lastEpisodeProgress);
        // A positive server timecode for the live episode's id shows that its session reported
        // playback for this user.
        assertTrue(server.timecode("switch@example.com", "601") > 0);
    }

    /**
     * Waits for the progress view of a player other than the one before showed, plays half a minute and runs the
     * session reports the player started.
     */
    private static void playEpisode(View screen, View before) {
        ViewGroup progress = screen.findViewById(R.id.player_manager_progress_container);
        // A different first child in the progress container means a new player took over.
        await(() -> progress.getChildCount() > 0 && progress.getChildAt(0) != before);
        screen.findViewById(R.id.play_pause_button).performClick();
        // Thirty seconds of main looper time let playback progress before the session reports run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        runSessionServices();
    }

    @Test
    public void the365ScreenLocksOutAUserLackingItsEntitlementsAndTheBlockerOpensTheUpsell() {
        HomeActivity home = home("locked@example.com", Collections.singletonList("workouts")).get();
        // The fragment is built directly with "best_of_365" as the entitlement it needs. This user
        // lacks it, so the player is blocked and the exclusive wrapper shows.
        DB365Fragment locked = DB365Fragment.newInstance(null, null, null, Collections.singleton("best_of_365"));
        // commitNow applies the replacement at once, so the views exist for the checks that
        // follow.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, locked).commitNow();
        View blocker = home.findViewById(R.id.vod_player_blocker_view);
        assertEquals(View.VISIBLE, blocker.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.best_of_exclusive_content_wrapper).getVisibility());

        blocker.performClick();
        // Tapping the blocker starts the upsell screen.
        nextActivity(UpsellActivity.class);
    }

    @Test
    public void bestOf365ShowsTheFeaturedEpisodesAndATapOpensTheWorkout() {
        // This user holds both entitlements, so Best of 365 is open to them.
        ActivityController<HomeActivity> controller = home("bestof@example.com", List.of("workouts", "best_of_365"));
        HomeActivity home = controller.get();
        assertTrue(open(home, "best_of_365") instanceof BestOf365Fragment);
        // The grid lists the two featured episodes, in order.
        assertEquals(List.of("Best Of: Morning Energy", "Best Of: Power Hour"), titles(home.findViewById(R.id.best_of_365_lv)));

        // from the premium screen, the Best of 365 activity shows the same grid; a tap there opens the workout
        open(home, "premium");
        home.findViewById(R.id.premium_frag_best_of_365_iv).performClick();
        Intent intent = nextActivity(BestOf365Activity.class);
        // Home is paused and stopped, as when another activity covers it, and taken off the list
        // so tearDown does not stop it again.
        controller.pause().stop();
        started.remove(controller);
        ActivityController<BestOf365Activity> bestOfController = Robolectric.buildActivity(BestOf365Activity.class, intent).setup();
        started.add(bestOfController);
        BestOf365Activity bestOf = bestOfController.get();
        RecyclerView grid = bestOf.findViewById(R.id.best_of_365_lv);
        assertEquals(List.of("Best Of: Morning Energy", "Best Of: Power Hour"), titles(grid));
        // The second child is the one tapped. Its clickable view may sit deeper, so the loop walks
        // down first children until one has a click listener.
        View item = grid.getChildAt(1);
        while (!item.hasOnClickListeners()) {
            item = ((ViewGroup) item).getChildAt(0);
        }
        item.performClick();
        // The second featured episode opens under workout id "502".
        assertEquals("502", nextActivity(EpisodeUnifiedActivity.class).getStringExtra("workout_id_key"));
    }

    @Test
    public void thePremiumScreenOffersABasicUserTheUpgradeAndLeadsToTheLibrary() {
        // A user with only "workouts" counts as basic on the premium screen.
        HomeActivity home = home("basic@example.com", Collections.singletonList("workouts")).get();
        assertTrue(open(home, "premium") instanceof PremiumFragment);
        View upgrade = home.findViewById(R.id.premium_frag_upgrade_btn);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertEquals(home.getString(R.string.basic_user_premium_frag_header), text(home.findViewById(R.id.content_frame), R.id.premium_frag_header_tv));

        // For this user, both the upgrade button and the early access tile lead to the upsell.
        upgrade.performClick();
        nextActivity(UpsellActivity.class);
        home.findViewById(R.id.premium_frag_earl_access_iv).performClick();
        nextActivity(UpsellActivity.class);

        // the library asks the provider for the 365 episodes only
        home.findViewById(R.id.premium_frag_library_iv).performClick();
        // Runs the transaction the library tile started, so the content frame holds the library.
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment libraryFragment = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(libraryFragment instanceof LibraryFragment);
        // Loader id 1 is the library's query. The cast goes through Object because of the loader's
        // generic return type.
        CursorLoader library = (CursorLoader) (Object) libraryFragment.getLoaderManager().getLoader(1);
        List<String> titles = new ArrayList<>();
        // The query runs on the test thread, and the try block closes the cursor.
        try (Cursor cursor = library.loadInBackground()) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(cursor.getColumnIndex("title")));
            }
        }
        // Only the two 365 episodes come back, matching the Best of 365 grid.
        assertEquals(List.of("Best Of: Morning Energy", "Best Of: Power Hour"), titles);
        // the query is what the user gets; its delivery would lay out the library's header, whose spinner Robolectric
        // selects without a view
        libraryFragment.getLoaderManager().destroyLoader(1);
    }

    @Test
    public void aPremiumUserSeesNoUpgradeAndEarlyAccessOpensThePrograms() {
        HomeActivity home = home("premium@example.com", List.of("workouts", "best_of_365")).get();
        open(home, "premium");
        // A premium user gets no upgrade button and the premium header.
        assertEquals(View.GONE, home.findViewById(R.id.premium_frag_upgrade_btn).getVisibility());
        assertEquals(home.getString(R.string.premium_user_premium_frag_header), text(home.findViewById(R.id.content_frame), R.id.premium_frag_header_tv));

        // For this user, early access swaps Home's content to the programs screen and starts no
        // activity.
        home.findViewById(R.id.premium_frag_earl_access_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProgramsFragment);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
