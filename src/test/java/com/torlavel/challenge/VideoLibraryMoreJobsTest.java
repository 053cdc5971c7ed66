package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.SyncCompleteEvent;
import com.torlavel.challenge.common.otto.TrackChangedEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.AudioWorkoutActivity;
import com.torlavel.challenge.phone.EpisodeUnifiedActivity;
import com.torlavel.challenge.phone.HomeActivity;
import com.torlavel.challenge.phone.LocalProgramDetailActivity;
import com.torlavel.challenge.phone.utils.UIUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.TorlaVelServer;

/** More video library jobs: filter, unfollow, the favourite toggle and the workout details panel. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryMoreJobsTest {

    /** What the bus tells of sync and track changes. */
    public static class Heard {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void syncComplete(SyncCompleteEvent event) {
            events.add(event);
        }

        @Subscribe
        public void trackChanged(TrackChangedEvent event) {
            events.add(event);
        }

        boolean has(Class<?> type) {
            return events.stream().anyMatch(type::isInstance);
        }
    }

    private final Heard heard = new Heard();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private TorlaVelServer server;

    @Before
    public void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = server();
        TorlaVel.buildRetrofitInstance(app());
        BusProvider.getInstance().register(heard);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        BusProvider.getInstance().unregister(heard);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void theFilterNarrowsTheLibraryShowsTheCountAndClears() {
        signIn(server, "filter@library2.example.com", null, null);
        syncNow();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class))
                .create(new Bundle()).start().postCreate(new Bundle()).resume().visible();
        screens.add(controller);
        HomeActivity home = controller.get();
        home.findViewById(R.id.drawer_item_library).performClick();
        await(() -> {
            layOut();
            RecyclerView shown = home.findViewById(R.id.library_workout_rv);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getItemCount() == 11
                    && shown.findViewHolderForAdapterPosition(0) != null;
        });
        RecyclerView grid = home.findViewById(R.id.library_workout_rv);

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.library_header_filter_btn).performClick();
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
        assertEquals(2, trainer.getAdapter().getCount());

        trainer.setSelection(1);
        awaitShown(count, "6 Workouts", grid, 7);
        ((RadioButton) filter.findViewById(R.id.difficulty_high_rb)).performClick();
        awaitShown(count, "2 Workouts", grid, 3);
        ((CheckBox) filter.findViewById(R.id.filter_checkBox)).performClick();
        awaitShown(count, "0 Workouts", grid, 1);

        filter.findViewById(R.id.filter_clear_btn).performClick();
        awaitShown(count, "10 Workouts", grid, 11);
        assertEquals(0, trainer.getSelectedItemPosition());
        assertEquals(-1, ((RadioGroup) filter.findViewById(R.id.difficulty_rg)).getCheckedRadioButtonId());
        assertFalse(((CheckBox) filter.findViewById(R.id.filter_checkBox)).isChecked());
    }

    /** Waits until the dialog counts the workouts and the grid shows them under its header. */
    private static void awaitShown(TextView count, String text, RecyclerView grid, int items) {
        await(() -> {
            layOut();
            return text.equals(count.getText().toString()) && grid.getAdapter().getItemCount() == items;
        });
    }

    @Test
    public void confirmingTheUnfollowLeavesTheProgram() {
        String email = "unfollow@library2.example.com";
        signIn(server, email, "active", Collections.singletonList("workouts"));
        syncNow();
        UIUtils.goProgramDetail(app(), Utils.INSTANCE.getTrackFromTrackId(Utils.INSTANCE.getSharedPreferences(app()), 1));
        LocalProgramDetailActivity detail = start(LocalProgramDetailActivity.class, shadowOf(app()).getNextStartedActivity());
        TextView follow = detail.findViewById(R.id.workout_detail_preview_label_tv);
        follow.performClick();
        runStartedServices();
        await(() -> "Unfollow Program".equals(follow.getText().toString()));
        assertEquals(1, server.user(email).getAsJsonArray("current_track_ids").size());
        syncNow();

        follow.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog hands the click on through its handler: the service starts once the main looper runs
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        await(() -> server.user(email).getAsJsonArray("current_track_ids").size() == 0);
        await(() -> "Follow Program".equals(follow.getText().toString()));
    }

    @Test
    public void theFavouriteToggleChangesTheServerTheStoredSetAndTheIcon() {
        String email = "favourite@library2.example.com";
        signIn(server, email, null, null);
        syncNow();

        UIUtils.goWorkout(app(), "101", "test", null);
        EpisodeUnifiedActivity video = start(EpisodeUnifiedActivity.class, shadowOf(app()).getNextStartedActivity());
        MenuItem favourite = shadowOf(video).getOptionsMenu().findItem(1);
        video.onOptionsItemSelected(favourite);
        await(() -> server.favorites(email).contains("101"));
        await(() -> R.drawable.ic_favorite_active == shadowOf(favourite.getIcon()).getCreatedFromResId());
        assertTrue(Utils.INSTANCE.getFavorites(Utils.INSTANCE.getSharedPreferences(app())).contains("101"));

        UIUtils.handleLink(app(), "workout:Audio-201", "test", null);
        AudioWorkoutActivity audio = start(AudioWorkoutActivity.class, shadowOf(app()).getNextStartedActivity());
        MenuItem audioFavourite = shadowOf(audio).getOptionsMenu().findItem(1);
        audio.onOptionsItemSelected(audioFavourite);
        await(() -> server.favorites(email).contains("Audio-201")
                && R.drawable.ic_favorite_active == shadowOf(audioFavourite.getIcon()).getCreatedFromResId());
        audio.onOptionsItemSelected(audioFavourite);
        await(() -> !server.favorites(email).contains("Audio-201"));
        await(() -> R.drawable.ic_favorite_outline == shadowOf(audioFavourite.getIcon()).getCreatedFromResId());
        assertFalse(Utils.INSTANCE.getFavorites(Utils.INSTANCE.getSharedPreferences(app())).contains("Audio-201"));
        assertTrue(server.favorites(email).contains("101"));
    }

    @Test
    public void theDetailsPanelShowsTheWorkoutAndOffersDownloadsForAudioOnly() {
        signIn(server, "details@library2.example.com", null, null);
        syncNow();

        UIUtils.goWorkout(app(), "101", "test", null);
        EpisodeUnifiedActivity video = start(EpisodeUnifiedActivity.class, shadowOf(app()).getNextStartedActivity());
        await(() -> video.findViewById(R.id.workout_info_rv) != null);
        RecyclerView info = video.findViewById(R.id.workout_info_rv);
        await(() -> {
            layOut();
            return texts(info).contains("120 - 180 cal");
        });
        assertTrue(texts(info).toString(), texts(info).contains("Maya"));
        List<String> panel = texts((View) info.getParent());
        assertEquals("Core Blast", panel.get(0));
        assertEquals("A focused core session. Planks, twists and holds.", panel.get(2));
        assertEquals("Core Builder", panel.get(1));
        assertTrue(panel.contains("Dumbbells"));
        assertEquals(View.GONE, video.findViewById(R.id.audio_workout_download_container).getVisibility());

        UIUtils.handleLink(app(), "workout:Audio-201", "test", null);
        AudioWorkoutActivity audio = start(AudioWorkoutActivity.class, shadowOf(app()).getNextStartedActivity());
        await(() -> audio.findViewById(R.id.audio_workout_download_container) != null);
        layOut();
        assertEquals(View.VISIBLE, audio.findViewById(R.id.audio_workout_download_container).getVisibility());
    }

    // --- shared steps

    private void syncNow() {
        heard.events.clear();
        UIUtils.startSyncService(app());
        runStartedServices();
        await(() -> heard.has(SyncCompleteEvent.class));
    }

    /** Runs the services the app started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        int id = 1;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, id++);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Every text shown under the view, in layout order. */
    private static List<String> texts(View view) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
