/*
 * Exercises the video library against the stub server: a sync that fills the workouts provider and
 * the stored preferences, the provider queries the screens build, and the screens built on them,
 * run through real activity lifecycles. A test usually signs a user in and syncs first, then opens
 * a screen with the intent the app itself builds and waits, idling the main looper in short steps,
 * until the view under test shows what it should. Heard records what the Otto bus posts about sync
 * and track changes, and runStartedServices plays the part of Android in running every service the
 * app starts. Screens opened here are remembered and torn down after each test.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.rebuildClient;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.torlavel.challenge.common.ScheduleActivity;
import com.torlavel.challenge.common.WebviewActivity;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.view.TwoWayView;
import com.torlavel.challenge.phone.LocalProgramDetailActivity;
import com.torlavel.challenge.common.UpsellActivity;
import org.robolectric.shadows.ShadowDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.torlavel.challenge.common.database.TorlaVelContract;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.SyncCompleteEvent;
import com.torlavel.challenge.common.otto.SyncFailed;
import com.torlavel.challenge.common.otto.TrackChangedEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.AudioWorkoutActivity;
import com.torlavel.challenge.phone.EpisodeUnifiedActivity;
import com.torlavel.challenge.phone.HomeActivity;
import com.torlavel.challenge.phone.utils.UIUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.TorlaVelServer;

/**
 * The video library jobs: catalogue sync, the workouts provider, library grid, filter, programs and their details, the
 * favourite toggle and the workout details panel.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryJobsTest {

    /** What the bus tells of sync and track changes. */
    public static class Heard {
        /**
         * Every event heard since the last clear, in arrival order; tests clear it before a step
         * so that has() sees only that step's events.
         */
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void syncComplete(SyncCompleteEvent event) {
            events.add(event);
        }

        @Subscribe
        public void syncFailed(SyncFailed event) {
            events.add(event);
        }

        @Subscribe
        public void trackChanged(TrackChangedEvent event) {
            events.add(event);
        }

        boolean has(Class<?> type) {
            // Matches subclasses as well, since it uses isInstance.
            return events.stream().anyMatch(type::isInstance);
        }
    }

    private final Heard heard = new Heard();
    /**
     * Every activity controller opened through home() or start(), so tearDown can close each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private TorlaVelServer server;

    @Before
    public void setUp() {
        // spinners tell their listener of a selection as Android does (in layout, posted), not at once
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = server();
        rebuildClient();
        // Registered here and unregistered in tearDown, so each test's Heard records events only
        // while that test runs.
        BusProvider.getInstance().register(heard);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        BusProvider.getInstance().unregister(heard);
        for (ActivityController<?> screen : screens) {
            // Pause, stop and destroy close each screen's lifecycle in the order Android uses.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void syncFillsTheProviderAndPrefsAndSavesTheFreshUser() {
        signIn(server, "sync@example.com", null, null);
        server.setSubscription("sync@example.com", "active", Collections.singletonList("workouts"));

        // The sync runs only when runStartedServices executes the service the app queued; the wait
        // then covers the asynchronous part of its work.
        UIUtils.startSyncService(app());
        runStartedServices();
        await(() -> heard.has(SyncCompleteEvent.class));

        try (Cursor all = app().getContentResolver().query(TorlaVelContract.Workout.CONTENT_URI, null, null, null, null)) {
            // Thirteen workout rows in all; the "video" filter in the provider test keeps ten of
            // them.
            assertEquals(13, all.getCount());
        }
        SharedPreferences prefs = Utils.INSTANCE.getSharedPreferences(app());
        // Three tracks are stored; the programs test lists the same three.
        assertEquals(3, Utils.INSTANCE.getAllTracks(prefs).size());
        assertTrue(Utils.INSTANCE.getFavorites(prefs).isEmpty());
        assertTrue(Utils.INSTANCE.getAllEquipment(app()).size() > 0);
        assertTrue(Utils.INSTANCE.getStyles(app()).size() > 0);
        // The user is read back from preferences, so the state and entitlements set on the server
        // after signing in must have been saved by the sync.
        assertEquals("active", Utils.INSTANCE.getUser(prefs).getState());
        assertTrue(Utils.INSTANCE.getUser(prefs).getEntitlements().contains("workouts"));
    }

    @Test
    public void syncOfAUserTheServerNoLongerKnowsRemovesTheUser() {
        SharedPreferences prefs = Utils.INSTANCE.getSharedPreferences(app());
        // A user with an id the server has never seen, stored straight into preferences without
        // signing in.
        Utils.INSTANCE.persistUser(prefs, new Gson().fromJson("{\"id\":999,\"email\":\"gone@example.com\"}", User.class));

        UIUtils.startSyncService(app());
        runStartedServices();
        await(() -> heard.has(SyncFailed.class));

        // A sync the server refuses for the user removes the stored user and posts SyncFailed
        // rather than SyncCompleteEvent.
        assertNull(Utils.INSTANCE.getUser(prefs));
        assertTrue(!heard.has(SyncCompleteEvent.class));
    }

    @Test
    public void theProviderAnswersTheQueriesTheScreensBuild() {
        syncedUser("provider@example.com");
        // Passed in the same place in every bundle built here; it narrows results to the ten video
        // workouts.
        ArrayList<String> videos = new ArrayList<>(Collections.singletonList("video"));

        // No fields and no codes: every video row, ordered by id.
        assertEquals(10, count(Utils.INSTANCE.buildWorkoutCursorLoaderBundle(null, null, "_id ASC", videos, null)));
        HashMap<String, String> fields = new HashMap<>();
        fields.put("difficulty_description", "low");
        // The same field filter counts 1 row for "low" difficulty and 3 for "high".
        assertEquals(1, count(Utils.INSTANCE.buildWorkoutCursorLoaderBundle(fields, null, null, videos, null)));
        fields.put("difficulty_description", "high");
        assertEquals(3, count(Utils.INSTANCE.buildWorkoutCursorLoaderBundle(fields, null, null, videos, null)));
        fields.clear();
        fields.put("duration_description", "short");
        fields.put("subtype", "Episode");
        // Two fields together must both match, and no short video is an Episode, so the count is
        // 0.
        assertEquals(0, count(Utils.INSTANCE.buildWorkoutCursorLoaderBundle(fields, null, null, videos, null)));
        // The video codes that track 1 lists; filtering by them must return exactly as many rows
        // as there are codes.
        ArrayList<String> codes = new ArrayList<>(Utils.INSTANCE.getTrackFromTrackId(Utils.INSTANCE.getSharedPreferences(app()), 1).getWorkoutVideoCodes());
        assertTrue(codes.size() > 0);
        assertEquals(codes.size(), count(Utils.INSTANCE.buildWorkoutCursorLoaderBundle(null, codes, null, videos, null)));
        // Sorted newest air date first, so the first row is the latest video.
        try (Cursor newest = query(Utils.INSTANCE.buildWorkoutCursorLoaderBundle(null, null, "air_date DESC", videos, null))) {
            newest.moveToFirst();
            assertEquals("Stretch Flow", newest.getString(newest.getColumnIndex("title")));
        }
    }

    @Test
    public void theLibraryShowsEveryVideoSortsAndOpensAWorkout() {
        syncedUser("library@example.com");
        HomeActivity home = home();

        // The grid's adapter holds 11 items: a header at position 0 and the ten videos after it.
        RecyclerView grid = library(home);

        // Position 10 is the last video, which must be laid out before its view holder can be
        // found.
        grid.scrollToPosition(10);
        layOut();
        RecyclerView.ViewHolder last = grid.findViewHolderForAdapterPosition(10);
        assertEquals("Best Of: Power Hour", ((TextView) last.itemView.findViewById(R.id.workout_item_title_tv)).getText().toString());
        last.itemView.performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(EpisodeUnifiedActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries the workout id as a string extra.
        assertEquals("502", opened.getStringExtra("workout_id_key"));

        // Back to the top so the header holding the sort spinner is laid out.
        grid.scrollToPosition(0);
        layOut();
        Spinner sort = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.library_header_order_spinner);
        // With real spinner selection the listener runs during a later layout pass, hence the wait
        // that keeps idling the looper.
        sort.setSelection(1);
        await(() -> {
            layOut();
            RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(1);
            // Position 1 is the first video under the header; the second sort choice puts Stretch
            // Flow there.
            return first != null && "Stretch Flow".equals(
                    ((TextView) first.itemView.findViewById(R.id.workout_item_title_tv)).getText().toString());
        });
    }

    @Test
    public void programsListTheTracksAndOpenTheirDetail() {
        syncedUser("programs@example.com");
        HomeActivity home = home();
        // Opens the library first so the home screen shows its content area before the programs
        // tab is chosen.
        library(home);

        ((TabLayout) home.findViewById(R.id.home_tab_layout)).getTabAt(1).select();
        await(() -> {
            layOut();
            TwoWayView list = home.findViewById(R.id.programs_twowayview);
            // Waits for all three tracks in the adapter and at least one row laid out, since
            // getChildAt needs a child view.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildCount() > 0;
        });
        TwoWayView programs = home.findViewById(R.id.programs_twowayview);
        View first = programs.getChildAt(0);
        assertEquals("Core Builder", ((TextView) first.findViewById(R.id.row_program_title_tv)).getText().toString());

        // performItemClick stands in for a tap, passing the view, position and id a real tap
        // would.
        programs.performItemClick(first, 0, programs.getAdapter().getItemId(0));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(LocalProgramDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The detail screen gets the whole Track object as a serializable extra, here the track
        // with id 1.
        assertEquals(1, ((Track) opened.getSerializableExtra("KEY_SELECTED_PROGRAM")).getId());
    }

    @Test
    public void aPaidUserFollowsAProgramAndUnfollowsItAfterConfirming() {
        String email = "follow@example.com";
        signIn(server, email, "active", Collections.singletonList("workouts"));
        syncNow();
        LocalProgramDetailActivity detail = programDetail(1);
        assertEquals("Core Builder", ((TextView) detail.findViewById(R.id.detail_title_tv)).getText().toString());
        TextView follow = detail.findViewById(R.id.workout_detail_preview_label_tv);
        assertEquals("Follow Program", follow.getText().toString());

        // Following starts services rather than calling the server itself, so they must be run
        // before the server can change.
        follow.performClick();
        runStartedServices();
        // Waits for both the bus event and the server to list exactly one current track.
        await(() -> heard.has(TrackChangedEvent.class) && server.user(email).getAsJsonArray("current_track_ids").size() == 1);
        assertEquals(1, server.user(email).getAsJsonArray("current_track_ids").get(0).getAsInt());
        // Following also queues a sync, which is left in the queue here and run below.
        assertEquals(SyncService.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
        await(() -> "Unfollow Program".equals(follow.getText().toString()));

        // Cleared so the wait below sees the completion of this sync, not an earlier one.
        heard.events.clear();
        runStartedServices();
        await(() -> heard.has(SyncCompleteEvent.class));
        heard.events.clear();
        follow.performClick();
        // Unfollowing asks first: the dialog is showing and no service has been started yet.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertNull(shadowOf(app()).peekNextStartedService());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog hands the click on through its handler: the service starts once the main looper runs
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm's service is queued only after the looper idles, so running services before
        // that would find nothing.
        runStartedServices();
        await(() -> server.user(email).getAsJsonArray("current_track_ids").size() == 0);
        // The label changes back once the unfollow has gone through.
        await(() -> "Follow Program".equals(follow.getText().toString()));
    }

    @Test
    public void anUnpaidUserIsSentToTheUpsellInsteadOfFollowing() {
        String email = "unpaid@library.example.com";
        syncedUser(email);
        LocalProgramDetailActivity detail = programDetail(1);

        // A user signed in without entitlements taps follow.
        detail.findViewById(R.id.workout_detail_preview_label_tv).performClick();

        assertEquals(UpsellActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // No service starts and the server's track list stays empty: following is refused, not
        // started and then undone.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(0, server.user(email).getAsJsonArray("current_track_ids").size());
        // a program that lists no recovery workouts opens too
        assertEquals("Easy Start", ((TextView) programDetail(3).findViewById(R.id.detail_title_tv)).getText().toString());
    }

    @Test
    public void theScheduleLinkLoadsTheSignedScheduleUrl() {
        syncedUser("schedule@example.com");

        // A track schedule link opens the schedule screen with an intent built by the app.
        UIUtils.handleLink(app(), "track:core-builder:schedule", "test", null);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), opened.getComponent().getClassName());
        ScheduleActivity schedule = start(ScheduleActivity.class, opened);

        WebView page = schedule.findViewById(R.id.schedule_webview);
        // The page is loaded after the screen starts, so the test waits until a URL has been
        // recorded.
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The loaded URL carries embed=true and the program slug taken from the link.
        assertEquals("https://fitness-app.example/schedule?embed=true&program=core-builder", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theInAppWebPageLoadsTheUrlItIsGiven() {
        BaseUIUtils.INSTANCE.goUrlInApp(app(), "https://fitness-app.example/terms");
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());

        WebviewActivity web = start(WebviewActivity.class, opened);

        // Checked without waiting: the web screen loads its URL while being set up.
        assertEquals("https://fitness-app.example/terms", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theFilterNarrowsTheLibraryShowsTheCountAndClears() {
        syncedUser("filter@library2.example.com");
        HomeActivity home = home();
        RecyclerView grid = library(home);
        // The header at position 0 holds the filter button, so it must be laid out first.
        await(() -> {
            layOut();
            return grid.findViewHolderForAdapterPosition(0) != null;
        });

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.library_header_filter_btn).performClick();
        // The dialog fills its three spinners after it shows, so the test waits until every one
        // has an adapter.
        await(() -> {
            layOut();
            DialogFragment shown = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("filter_dialog_frag");
            return shown != null && shown.getView() != null
                    && ((Spinner) shown.getView().findViewById(R.id.filter_trainer_spinner)).getAdapter() != null
                    && ((Spinner) shown.getView().findViewById(R.id.filter_program_spinner)).getAdapter() != null
                    && ((Spinner) shown.getView().findViewById(R.id.filter_style_spinner)).getAdapter() != null;
        });
        View filter = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("filter_dialog_frag")).getView();
        TextView count = filter.findViewById(R.id.filter_workout_count_tv);
        Spinner trainer = filter.findViewById(R.id.filter_trainer_spinner);
        // Two trainer entries; clearing returns it to position 0, where all ten videos show.
        assertEquals(2, trainer.getAdapter().getCount());

        trainer.setSelection(1);
        // The grid always holds one header more than the workouts counted: 6 workouts give 7
        // items.
        awaitShown(count, "6 Workouts", grid, 7);
        ((RadioButton) filter.findViewById(R.id.difficulty_high_rb)).performClick();
        // Filters combine: high difficulty narrows the trainer's 6 workouts to 2, leaving 3 grid
        // items.
        awaitShown(count, "2 Workouts", grid, 3);
        ((CheckBox) filter.findViewById(R.id.filter_checkBox)).performClick();
        // The checkbox narrows them to none, leaving only the header in the grid.
        awaitShown(count, "0 Workouts", grid, 1);

        filter.findViewById(R.id.filter_clear_btn).performClick();
        // Clearing restores all ten videos and resets the spinner, the radio group and the
        // checkbox.
        awaitShown(count, "10 Workouts", grid, 11);
        assertEquals(0, trainer.getSelectedItemPosition());
        assertEquals(-1, ((RadioGroup) filter.findViewById(R.id.difficulty_rg)).getCheckedRadioButtonId());
        assertFalse(((CheckBox) filter.findViewById(R.id.filter_checkBox)).isChecked());
    }

    @Test
    public void theFavouriteToggleChangesTheServerTheStoredSetAndTheIcon() {
        String email = "favourite@library2.example.com";
        syncedUser(email);

        UIUtils.goWorkout(app(), "101", "test", null);
        EpisodeUnifiedActivity video = start(EpisodeUnifiedActivity.class, shadowOf(app()).getNextStartedActivity());
        // Menu item id 1 is the favourite toggle on both the video and the audio screen.
        MenuItem favourite = shadowOf(video).getOptionsMenu().findItem(1);
        // Calling onOptionsItemSelected stands in for a tap on the menu item.
        video.onOptionsItemSelected(favourite);
        await(() -> server.favorites(email).contains("101"));
        // The icon changes only after the server call returns, so the test waits for the active
        // drawable's resource id.
        await(() -> R.drawable.ic_favorite_active == shadowOf(favourite.getIcon()).getCreatedFromResId());
        assertTrue(Utils.INSTANCE.getFavorites(Utils.INSTANCE.getSharedPreferences(app())).contains("101"));

        UIUtils.handleLink(app(), "workout:Audio-201", "test", null);
        AudioWorkoutActivity audio = start(AudioWorkoutActivity.class, shadowOf(app()).getNextStartedActivity());
        MenuItem audioFavourite = shadowOf(audio).getOptionsMenu().findItem(1);
        audio.onOptionsItemSelected(audioFavourite);
        await(() -> server.favorites(email).contains("Audio-201")
                && R.drawable.ic_favorite_active == shadowOf(audioFavourite.getIcon()).getCreatedFromResId());
        // A second toggle removes the favourite from the server, the stored set and the icon.
        audio.onOptionsItemSelected(audioFavourite);
        await(() -> !server.favorites(email).contains("Audio-201"));
        await(() -> R.drawable.ic_favorite_outline == shadowOf(audioFavourite.getIcon()).getCreatedFromResId());
        assertFalse(Utils.INSTANCE.getFavorites(Utils.INSTANCE.getSharedPreferences(app())).contains("Audio-201"));
        // Removing the audio favourite leaves the video favourite on the server.
        assertTrue(server.favorites(email).contains("101"));
    }

    @Test
    public void theDetailsPanelShowsTheWorkoutAndOffersDownloadsForAudioOnly() {
        syncedUser("details@library2.example.com");

        UIUtils.goWorkout(app(), "101", "test", null);
        EpisodeUnifiedActivity video = start(EpisodeUnifiedActivity.class, shadowOf(app()).getNextStartedActivity());
        // The info list appears once the workout has loaded, so the test waits for the view before
        // looking inside it.
        await(() -> video.findViewById(R.id.workout_info_rv) != null);
        RecyclerView info = video.findViewById(R.id.workout_info_rv);
        await(() -> {
            layOut();
            // The calorie range is among the last texts filled in, so the wait ends when it shows.
            return texts(info).contains("120 - 180 cal");
        });
        assertTrue(texts(info).toString(), texts(info).contains("Maya"));
        // Reads the whole panel around the list in layout order: title first, then the program
        // name, then the description.
        List<String> panel = texts((View) info.getParent());
        assertEquals("Core Blast", panel.get(0));
        assertEquals("A focused core session. Planks, twists and holds.", panel.get(2));
        assertEquals("Core Builder", panel.get(1));
        assertTrue(panel.contains("Dumbbells"));
        // Downloads are hidden for a video workout and shown for an audio one.
        assertEquals(View.GONE, video.findViewById(R.id.audio_workout_download_container).getVisibility());

        UIUtils.handleLink(app(), "workout:Audio-201", "test", null);
        AudioWorkoutActivity audio = start(AudioWorkoutActivity.class, shadowOf(app()).getNextStartedActivity());
        await(() -> audio.findViewById(R.id.audio_workout_download_container) != null);
        layOut();
        assertEquals(View.VISIBLE, audio.findViewById(R.id.audio_workout_download_container).getVisibility());
    }

    // --- shared steps

    /** A signed-in user whose catalogue sync has run. */
    private void syncedUser(String email) {
        // Null state and entitlements sign in a user with no subscription, so these users are
        // unpaid.
        signIn(server, email, null, null);
        syncNow();
    }

    private void syncNow() {
        // Cleared first so the wait sees this sync's completion and not one from an earlier step.
        heard.events.clear();
        UIUtils.startSyncService(app());
        runStartedServices();
        await(() -> heard.has(SyncCompleteEvent.class));
    }

    /** Runs the services the app started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        // Each service started gets the next start id, beginning at 1.
        int id = 1;
        // getNextStartedService removes each intent as it reads it, and services started while
        // another runs join the queue, so the loop ends only when none is left.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // The service is created and started but not destroyed, as with a service that
                // keeps running.
                Robolectric.buildService(type, intent).create().startCommand(0, id++);
            } catch (ClassNotFoundException e) {
                // A started service whose class cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The home screen, brought back as after a restart so that it opens no Home page: that page's feature cards
     * belong to another area and fail on the stand-in's menus today.
     */
    private HomeActivity home() {
        // The saved-state bundle makes the screen restore rather than start fresh, through
        // postCreate, resume and visible, and the controller is kept for tearDown.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class))
                .create(new Bundle()).start().postCreate(new Bundle()).resume().visible();
        screens.add(controller);
        return controller.get();
    }

    /** Drawer Video: the library grid once it shows every video workout. */
    private RecyclerView library(HomeActivity home) {
        // The drawer item switches the home screen to the library.
        home.findViewById(R.id.drawer_item_library).performClick();
        await(() -> {
            layOut();
            RecyclerView shown = home.findViewById(R.id.library_workout_rv);
            // Eleven items: the header plus all ten videos, so the grid is fully loaded before the
            // test goes on.
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getItemCount() == 11;
        });
        return home.findViewById(R.id.library_workout_rv);
    }

    /** The program's detail, opened with the intent the app builds for it. */
    private LocalProgramDetailActivity programDetail(int trackId) {
        UIUtils.goProgramDetail(app(), Utils.INSTANCE.getTrackFromTrackId(Utils.INSTANCE.getSharedPreferences(app()), trackId));
        // The next started activity is the one goProgramDetail just requested.
        return start(LocalProgramDetailActivity.class, shadowOf(app()).getNextStartedActivity());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, post-create, resume and visible, and the controller is kept
        // for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Waits until the dialog counts the workouts and the grid shows them under its header. */
    private static void awaitShown(TextView count, String text, RecyclerView grid, int items) {
        await(() -> {
            layOut();
            return text.equals(count.getText().toString()) && grid.getAdapter().getItemCount() == items;
        });
    }

    /** Every text shown under the view, in layout order. */
    private static List<String> texts(View view) {
        // Depth first, so texts come in the order the views are laid out; buttons count too, since
        // they are TextViews.
        List<String> shown = new ArrayList<>();
        if (view instanceof TextView) {
            shown.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown;
    }

    private static void layOut() {
        // Advances the main looper's clock by 50 ms and runs what is due, so posted and
        // short-delayed layout work gets done between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static Cursor query(Bundle bundle) {
        // Builds the same query a cursor loader would from the bundle; a null selection and null
        // order return every row in the provider's default order.
        return app().getContentResolver().query(TorlaVelContract.Workout.CONTENT_URI, TorlaVelContract.Workout.PROJECTION_ALL,
                bundle.getString("bundle_selection_key"), bundle.getStringArray("bundle_selection_args_key"),
                bundle.getString("bundle_order_key"));
    }

    private static int count(Bundle bundle) {
        // The cursor is closed as soon as it is counted.
        try (Cursor cursor = query(bundle)) {
            return cursor.getCount();
        }
    }
}
