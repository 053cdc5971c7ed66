/*
 * Robolectric tests of Home and the screens its rows, links and drawer reach. homeController signs
 * in a paid user with the workouts and best_of_365 entitlements and opens the splash from the
 * launcher intent. It runs the SyncService the splash started and builds Home from the next
 * started activity once the server rows are laid out. Helpers find a row by header text, tap a row
 * item by walking to its clickable view, and idle the main looper before reading Home's content
 * frame. runStartedService runs a service a screen started, and assertNotStarted drains the
 * started-service queue to show one never started.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.nextActivity;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlavel.challenge.common.frag.FeedbackDialog;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.HandleLinkClick;
import com.torlavel.challenge.common.otto.HomeDisplayViewEvent;
import com.torlavel.challenge.common.service.SubmitFeedbackService;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.service.UpdateUserService;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.AudioWorkoutActivity;
import com.torlavel.challenge.phone.CollectionActivity;
import com.torlavel.challenge.phone.DownloadsActivity;
import com.torlavel.challenge.phone.EpisodeUnifiedActivity;
import com.torlavel.challenge.phone.FavoritesActivity;
import com.torlavel.challenge.phone.HomeActivity;
import com.torlavel.challenge.phone.LocalProgramDetailActivity;
import com.torlavel.challenge.phone.ManageSubActivity;
import com.torlavel.challenge.phone.SpotlightActivity;
import com.torlavel.challenge.phone.frag.ProgramsFragment;
import com.torlavel.challenge.phone.frag.ProfileFragment;
import com.torlavel.challenge.phone.frag.SettingsFragmentV2;
import com.torlavel.challenge.phone.frag.SupportFragment;
import com.torlavel.challenge.phone.frag.UpdateUserDialogFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.TorlaVelServer;

/** The home hub's jobs, from the launcher to Home as a paid user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class HomeHubJobsTest {

    /**
     * A user the test's own call made paid, signed in; the launcher's splash runs the sync service it starts, routes
     * the user to Home, and Home is shown with its server rows.
     */
    private static HomeActivity home(String email) {
        // Only the activity is returned; its controller is not kept.
        return homeController(email).get();
    }

    private static ActivityController<HomeActivity> homeController(String email) {
        TorlaVelServer server = server();
        // "active" with both entitlements makes the user paid.
        signIn(server, email, "active", Arrays.asList("workouts", "best_of_365"));
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The splash starts the sync service, which does not run until runStartedService runs it.
        Robolectric.buildActivity(SpotlightActivity.class, launch).setup();
        runStartedService(SyncService.class);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent it found, and the splash
        // routes a paid user to Home.
        await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
        ViewGroup rows = home.get().findViewById(R.id.home_container);
        // More than three children means the server rows are in place, not just Home's fixed
        // views.
        await(() -> rows.getChildCount() > 3);
        return home;
    }

    /** Runs the service as Android would: the next started intent of that service, through its controller. */
    private static void runStartedService(Class<? extends Service> type) {
        Intent intent;
        // Intents for other services are taken off the queue and skipped until one of the
        // requested type comes up. An empty queue fails with the service's name.
        do {
            intent = shadowOf(app()).getNextStartedService();
            assertNotNull("no " + type.getSimpleName() + " was started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** The home row under that header. */
    private static ViewGroup row(HomeActivity home, String header) {
        ViewGroup row = findRow(home, header);
        assertNotNull("no row " + header, row);
        return row;
    }

    private static ViewGroup findRow(HomeActivity home, String header) {
        ViewGroup rows = home.findViewById(R.id.home_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without a header view are skipped. contentEquals compares the text whatever
            // CharSequence type holds it.
            TextView title = rows.getChildAt(i).findViewById(R.id.home_row_header_tv);
            if (title != null && header.contentEquals(title.getText())) {
                // The first row with that header is returned.
                return (ViewGroup) rows.getChildAt(i);
            }
        }
        // Returning null lets callers wait for a row that appears later, as the Downloads row
        // does.
        return null;
    }

    private static void tapItem(ViewGroup row, int position) {
        RecyclerView list = row.findViewById(R.id.home_row_rv);
        // getChildAt counts laid-out children, so position is an on-screen index.
        View item = list.getChildAt(position);
        // Walks down first children until a view with a click listener is found. The cast fails if
        // a leaf is reached first.
        while (!item.hasOnClickListeners()) {
            item = ((ViewGroup) item).getChildAt(0);
        }
        item.performClick();
        // Idling lets the tap's transaction or started activity settle before the caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Fragment content(FragmentActivity activity) {
        // Idling first commits pending fragment transactions, so the frame holds the latest
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheServersRowsFeaturedPagerDownloadsAndRatingsPrompt() throws Exception {
        // An empty file named like a downloaded audio workout is put in the app's files directory
        // before Home starts. The Downloads row later lists it.
        app().openFileOutput("Audio-202_workout", 0).close();
        ActivityController<HomeActivity> controller = homeController("home@example.com");
        HomeActivity home = controller.get();

        TextView featured = home.findViewById(R.id.home_feature_title_tv);
        // The featured card shows the server's featured workout and its intensity.
        assertEquals("Core Blast", featured.getText().toString());
        assertEquals("Intermediate", ((TextView) home.findViewById(R.id.home_feature_workout_intensity_tv)).getText().toString());
        ViewGroup today = row(home, "Today's Workouts");
        // The Today's Workouts row's button reads "Favorites", and it is the button that opens the
        // favourites list in later tests.
        assertEquals("Favorites", ((TextView) today.findViewById(R.id.home_row_btn)).getText().toString());
        assertNotNull(row(home, "Audio Workouts").findViewById(R.id.collection_item_title_tv));
        assertNotNull(row(home, "Programs").findViewById(R.id.track_home_item_title_tv));
        // the first program has one label, and the item after it is a "Workout", a kind Home takes but has no card for
        RecyclerView programs = row(home, "Programs").findViewById(R.id.home_row_rv);
        assertEquals("", ((TextView) programs.getChildAt(0).findViewById(R.id.track_home_item_label_two_tv)).getText().toString());
        assertTrue(programs.getChildCount() > 1);
        assertNotNull(row(home, "Collections").findViewById(R.id.collection_home_item_title_tv));
        assertNotNull(row(home, "Audio Workouts").findViewById(R.id.home_item_square_header_title_tv));
        ViewGroup rows = home.findViewById(R.id.home_container);
        // The ratings prompt is one of Home's rows.
        assertNotNull(rows.findViewById(R.id.ratings_prompt_flipper));

        ((View) featured.getParent().getParent()).performClick();
        // The featured card's click listener sits two levels above its title, and the tap opens
        // workout "101".
        assertEquals("101", nextActivity(EpisodeUnifiedActivity.class).getStringExtra("workout_id_key"));

        // the downloaded workout is in the local Downloads row by the time Home starts again
        controller.pause().stop().start().resume();
        // The row is awaited because it is built after the restart, from the file made before Home
        // opened.
        await(() -> findRow(home, "Downloads") != null);
        assertEquals("Run Intervals", ((TextView) row(home, "Downloads").findViewById(R.id.collection_item_title_tv)).getText().toString());
        // the rows are rebuilt on each start, and the ratings prompt is among them again
        assertNotNull(rows.findViewById(R.id.ratings_prompt_flipper));
    }

    @Test
    public void drawerItemsShowTheirScreenAndMarkTheActiveTab() {
        HomeActivity home = home("drawer@example.com");
        // The colour of the drawer's active tab.
        int blaze = home.getResources().getColor(R.color.db_blaze);
        // Home comes last because Home is shown first, so each tap moves to a screen other than
        // the one before.
        int[] items = {R.id.drawer_item_db365, R.id.drawer_item_audio_workouts,
                R.id.drawer_item_profile, R.id.drawer_item_settings, R.id.drawer_item_support, R.id.drawer_item_home};
        String[] titles = {"365", "Audio", "Profile", "Settings", "Support", "Home"};
        for (int i = 0; i < items.length; i++) {
            Fragment before = content(home);
            click(home, items[i]);
            assertTrue(titles[i], content(home) != before);
            // Each tap also sets the action bar title to the tab's name.
            assertEquals(titles[i], home.getSupportActionBar().getTitle().toString());
            // Support is left out of the colour check, while every other tab's drawer text must
            // turn the active colour.
            if (items[i] != R.id.drawer_item_support) {
                assertEquals(titles[i], blaze, ((TextView) home.findViewById(items[i])).getCurrentTextColor());
            }
            if (items[i] == R.id.drawer_item_audio_workouts) {
                // the paywall's free workouts load in the background and are on screen before the next tap
                RecyclerView free = home.findViewById(R.id.audio_roadblock_items_rv);
                await(() -> free.getAdapter() != null);
            }
        }

        // The event shows the programs screen without any drawer tap.
        BusProvider.getInstance().post(new HomeDisplayViewEvent("programs"));
        assertTrue(content(home) instanceof ProgramsFragment);

        // Signing out asks first with an alert dialog rather than signing out at once.
        click(home, R.id.drawer_item_sign_out);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void homeItemsAndLinksOpenTheirScreens() {
        HomeActivity home = home("links@example.com");

        // Item 1 of Today's Workouts opens workout "102".
        tapItem(row(home, "Today's Workouts"), 1);
        assertEquals("102", nextActivity(EpisodeUnifiedActivity.class).getStringExtra("workout_id_key"));
        tapItem(row(home, "Audio Workouts"), 1);
        // Audio items pass a workout code, not an id.
        assertEquals("Audio-201", nextActivity(AudioWorkoutActivity.class).getStringExtra("workout_code_key"));
        tapItem(row(home, "Programs"), 0);
        nextActivity(LocalProgramDetailActivity.class);
        tapItem(row(home, "Collections"), 0);
        assertEquals("strength", nextActivity(CollectionActivity.class).getStringExtra("collection_code_key"));
        row(home, "Today's Workouts").findViewById(R.id.home_row_btn).performClick();
        nextActivity(FavoritesActivity.class);

        // A "track:" link ending in "schedule" opens the schedule screen, with the middle part,
        // core-builder, as the program key.
        BusProvider.getInstance().post(new HandleLinkClick("track:core-builder:schedule", "test", null));
        assertEquals("core-builder", nextActivity(com.torlavel.challenge.common.ScheduleActivity.class)
                .getStringExtra("program_key"));
        // The "download" link opens the downloads screen.
        BusProvider.getInstance().post(new HandleLinkClick("download", "test", null));
        nextActivity(DownloadsActivity.class);
        // The Audio row's button switches Home to its Audio tab instead of starting an activity.
        row(home, "Audio Workouts").findViewById(R.id.home_row_btn).performClick();
        assertEquals("Audio", home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void profileSavesAValidWeightThroughTheServer() {
        HomeActivity home = home("profile@example.com");
        click(home, R.id.drawer_item_profile);
        ViewGroup profile = (ViewGroup) ((ProfileFragment) content(home)).getView();
        // Child 2 of the profile holds the email, and child 5 is the weight row that opens the
        // update dialog.
        assertEquals("profile@example.com", ((TextView) profile.getChildAt(2)).getText().toString());

        profile.getChildAt(5).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        UpdateUserDialogFragment dialog = (UpdateUserDialogFragment) home.getSupportFragmentManager().findFragmentByTag("UPDATE_DIALOG");
        TextView weight = dialog.getDialog().findViewById(R.id.user_weight_et);
        // 181 lies inside the accepted range of 65 to 500.
        weight.setText("181");
        dialog.getDialog().findViewById(R.id.update_user_save_btn).performClick();
        // Saving starts UpdateUserService, and running it sends the weight to the server.
        runStartedService(UpdateUserService.class);

        // The profile shows the new weight once the service's result comes back; the server and
        // the stored user then agree.
        await(() -> "181".equals(((TextView) profile.getChildAt(5)).getText().toString()));
        assertEquals(181, server().user("profile@example.com").get("weight").getAsInt());
        assertEquals(181, (int) Utils.INSTANCE.getUser(home).getWeight());
    }

    @Test
    public void settingsStoreWifiOnlyRemoveDownloadsConnectFitAndOpenManageSubscription() throws Exception {
        HomeActivity home = home("settings@example.com");
        try (java.io.OutputStream out = home.openFileOutput("101_workout", 0)) {
            // 2 * 1048576 bytes is 2 MiB, which the settings screen shows as "2 MB", so the size
            // is counted in units of 1048576 bytes.
            out.write(new byte[2 * 1048576]);
        }
        click(home, R.id.drawer_item_settings);
        assertTrue(content(home) instanceof SettingsFragmentV2);
        android.widget.CompoundButton wifi = home.findViewById(R.id.settings_wifi_downloads_switch);
        // The switch flips the Wi-Fi-only download preference from whatever it held before.
        boolean was = wifi.isChecked();
        wifi.performClick();
        assertEquals(!was, Utils.INSTANCE.getDownloadWifi(android.preference.PreferenceManager.getDefaultSharedPreferences(home)));
        TextView size = home.findViewById(R.id.settings_download_storage_tv);
        assertEquals("2 MB", size.getText().toString());

        // Removal goes through a confirmation alert, and its positive button is pressed.
        click(home, R.id.settings_remove_all_downloads_tv);
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(home.getFileStreamPath("101_workout").exists());
        // The storage line is recomputed after removal and reads "0 MB".
        assertEquals("0 MB", size.getText().toString());

        // A fragment tagged "dialog" is present before the fitness connect tap, and that tap's
        // event removes it.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("dialog"));
        click(home, R.id.settings_google_fit_tv);
        assertNull("the Google Fit connect event reached Home", home.getSupportFragmentManager().findFragmentByTag("dialog"));

        click(home, R.id.settings_manage_sub_tv);
        // Manage subscription opens its own activity, built here from the intent Settings started.
        ManageSubActivity manage = Robolectric.buildActivity(ManageSubActivity.class, nextActivity(ManageSubActivity.class))
                .setup().get();
        TextView state = manage.findViewById(R.id.manage_sub_state_tv);
        // The state line is awaited because it fills in only after the subscription loads. The
        // stub server reports an active subscription and who manages it.
        await(() -> state.getText().toString().startsWith("State: "));
        assertEquals("State: active", state.getText().toString());
        assertEquals("Managed by: braintree", ((TextView) manage.findViewById(R.id.manage_sub_managed_by_tv)).getText().toString());
    }

    @Test
    public void supportShowsVersionOpensMailAndPagesAndSendsFeedback() {
        HomeActivity home = home("support@example.com");
        click(home, R.id.drawer_item_support);
        assertTrue(content(home) instanceof SupportFragment);
        // The version line shows what Utils reports as the app version.
        assertEquals(Utils.INSTANCE.getAppVersion(home), ((TextView) home.findViewById(R.id.support_version_tv)).getText().toString());

        // Help starts a chooser wrapping a mailto intent.
        click(home, R.id.support_help_tv);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        // Terms and privacy each open a URL taken from string resources.
        click(home, R.id.support_terms_tv);
        assertEquals(home.getString(R.string.terms_url), shadowOf(app()).getNextStartedActivity().getDataString());
        click(home, R.id.support_privacy_tv);
        assertEquals(home.getString(R.string.privacy_url), shadowOf(app()).getNextStartedActivity().getDataString());

        click(home, R.id.support_feedback_tv);
        FeedbackDialog feedback = (FeedbackDialog) home.getSupportFragmentManager().findFragmentByTag("feedbackDialog");
        ((TextView) feedback.getDialog().findViewById(R.id.feedback_et)).setText("More yoga please");
        feedback.getDialog().findViewById(R.id.feedback_send_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The sent message shows before the service has run, and the feedback reaches the server
        // only once SubmitFeedbackService runs.
        assertEquals(home.getString(R.string.feedback_sent_message),
                ((TextView) home.findViewById(R.id.message_fragment_tv)).getText().toString());
        runStartedService(SubmitFeedbackService.class);
        // The server records a "feedback_provided" event whose comments carry the typed text.
        await(() -> server().events().stream().anyMatch(e -> "feedback_provided".equals(e.get("event").getAsString())
                && e.getAsJsonObject("properties").get("comments").getAsString().equals("More yoga please")));
    }

    @Test
    public void ratingsPromptLeadsToStoreOrFeedbackAndKeepsItsPrefs() {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app());
        // A video completion count of 3, written before Home starts, makes the ratings prompt
        // show.
        prefs.edit().putInt("video_completion_key", 3).apply();
        HomeActivity home = home("ratings@example.com");
        View prompt = home.findViewById(R.id.ratings_prompt_flipper);
        assertEquals(View.VISIBLE, prompt.getVisibility());

        // Yes leads to the rate-now step, which opens the store page for the app's own package.
        click(home, R.id.ratings_prompt_yes_btn);
        click(home, R.id.ratings_prompt_rate_now_btn);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        // Afterwards the prompt is hidden and the dismissed flag is stored.
        assertEquals(View.GONE, prompt.getVisibility());
        assertTrue(prefs.getBoolean("ratings_prompt_dismissed_key", false));
    }

    @Test
    public void favouritesListShowsTheStoredFavourites() {
        HomeActivity home = home("favourites@example.com");
        // Favourites are stored after Home is up but before the favourites screen opens and reads
        // them.
        Utils.INSTANCE.persistFavorites(android.preference.PreferenceManager.getDefaultSharedPreferences(home),
                new java.util.HashSet<>(Arrays.asList("102")));
        row(home, "Today's Workouts").findViewById(R.id.home_row_btn).performClick();
        FavoritesActivity favourites = Robolectric.buildActivity(FavoritesActivity.class, nextActivity(FavoritesActivity.class))
                .setup().get();
        RecyclerView list = favourites.findViewById(R.id.favorites_rv);
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The single stored id gives one item, and the empty state stays hidden.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, favourites.findViewById(R.id.favorites_empty_wrapper).getVisibility());
    }

    private static void assertNotStarted(Class<? extends Service> type) {
        // Drains the whole started-service queue and fails on any intent of the given type.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            assertFalse(type.getName().equals(intent.getComponent().getClassName()));
        }
    }

    @Test
    public void profileRefusesAWeightOrAgeOutOfRangeAndSendsNothing() {
        HomeActivity home = home("rules-profile@example.com");
        click(home, R.id.drawer_item_profile);
        ViewGroup profile = (ViewGroup) ((ProfileFragment) content(home)).getView();

        profile.getChildAt(5).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        UpdateUserDialogFragment dialog = (UpdateUserDialogFragment) home.getSupportFragmentManager().findFragmentByTag("UPDATE_DIALOG");
        ((TextView) dialog.getDialog().findViewById(R.id.user_weight_et)).setText("501");
        // 501 is one above the maximum of 500.
        dialog.getDialog().findViewById(R.id.update_user_save_btn).performClick();
        assertEquals("Weight must be between 65 and 500",
                ((TextView) dialog.getDialog().findViewById(R.id.user_weight_error_tv)).getText().toString());
        assertTrue(dialog.getDialog().isShowing());
        // The dialog stays open on an error, so it is dismissed here before the birthdate row
        // opens it again under the same tag.
        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Child 3 is the birthdate row.
        profile.getChildAt(3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dialog = (UpdateUserDialogFragment) home.getSupportFragmentManager().findFragmentByTag("UPDATE_DIALOG");
        // January 1 of seventeen years ago gives an age of 17 on any day of the year, one short of
        // 18.
        java.util.Calendar now = java.util.Calendar.getInstance();
        ((android.widget.DatePicker) dialog.getDialog().findViewById(R.id.update_birthdate_picker))
                .updateDate(now.get(java.util.Calendar.YEAR) - 17, 0, 1);
        dialog.getDialog().findViewById(R.id.update_user_save_btn).performClick();
        assertEquals("Age must be at least 18",
                ((TextView) dialog.getDialog().findViewById(R.id.user_birthdate_error_tv)).getText().toString());
        assertTrue(dialog.getDialog().isShowing());
        // Neither save started UpdateUserService, and the server's weight is still 0.
        assertNotStarted(UpdateUserService.class);
        assertEquals(0, server().user("rules-profile@example.com").get("weight").getAsInt());
    }

    @Test
    public void feedbackWithoutTextSendsNothing() {
        HomeActivity home = home("rules-feedback@example.com");
        click(home, R.id.drawer_item_support);
        click(home, R.id.support_feedback_tv);
        FeedbackDialog feedback = (FeedbackDialog) home.getSupportFragmentManager().findFragmentByTag("feedbackDialog");
        // Sending with the text left empty sets an error on the field and keeps the dialog open.
        feedback.getDialog().findViewById(R.id.feedback_send_btn).performClick();
        assertNotNull(((TextView) feedback.getDialog().findViewById(R.id.feedback_et)).getError());
        assertTrue(feedback.getDialog().isShowing());
        assertNotStarted(SubmitFeedbackService.class);
    }

    @Test
    public void ratingsPromptNoOpensFeedbackAndIsNotShownAgain() {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putInt("video_completion_key", 3).apply();
        HomeActivity home = home("rules-ratings@example.com");
        // No opens the feedback dialog, stores the dismissed flag and hides the prompt.
        click(home, R.id.ratings_prompt_no_btn);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("feedbackDialog"));
        assertTrue(prefs.getBoolean("ratings_prompt_dismissed_key", false));
        assertEquals(View.GONE, home.findViewById(R.id.ratings_prompt_flipper).getVisibility());
    }

    @Test
    public void favouritesShowTheEmptyStateWithoutFavourites() {
        HomeActivity home = home("rules-favourites@example.com");
        // With no favourites stored, the favourites screen shows its empty state once its list has
        // loaded.
        row(home, "Today's Workouts").findViewById(R.id.home_row_btn).performClick();
        FavoritesActivity favourites = Robolectric.buildActivity(FavoritesActivity.class, nextActivity(FavoritesActivity.class))
                .setup().get();
        View empty = favourites.findViewById(R.id.favorites_empty_wrapper);
        await(() -> empty.getVisibility() == View.VISIBLE);
    }
}
