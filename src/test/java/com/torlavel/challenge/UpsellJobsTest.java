/*
 * Drives the upsell screen end to end against the stub server: each test signs a user in, sets
 * what the server reports, then opens the screen. Opening it runs the app's SyncService so the
 * fresh user and the plan list are stored, and uses the intent goUpsell builds. The tests cover a
 * paid web user through both upgrade steps, the wall shown to an unpaid user, an upgrade the
 * server refuses, and the free-trial offer to a user who never subscribed.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torlavel.challenge.common.UpsellActivity;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Utils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.server.TorlaVelServer;

/** The upgrade offer and the upsell wall that every blocker and "learn more" opens. */
@RunWith(RobolectricTestRunner.class)
public class UpsellJobsTest {

    /**
     * Held as a class name string because it is compared with the component class name of a
     * started intent.
     */
    private static final String HOME = "com.torlavel.challenge.phone.HomeActivity";

    @Test
    public void aPaidWebUserUpgradesThroughBothStepsAndGoesHome() {
        TorlaVelServer server = server();
        signIn(server, "upgrade@example.com", "active", List.of("workouts"));
        // Setting the subscription after signing in, with the "web" source, makes the server
        // report it to the sync that openUpsell runs.
        server.setSubscription("upgrade@example.com", "active", List.of("workouts"), "web");
        UpsellActivity activity = openUpsell();

        // step one: the prices of the stored plans; Continue is tapped before or after the status arrives
        assertEquals("$19.99/month", text(activity, R.id.upsell_step_one_premium_price_tv));
        assertEquals("Continue", text(activity, R.id.upsell_step_one_continue_btn));
        activity.findViewById(R.id.upsell_step_one_continue_btn).performClick();
        // Step two appears only after the asynchronous status arrives, so the test waits for its
        // confirm button instead of asserting at once.
        await(() -> activity.findViewById(R.id.upsell_step_two_confirm_btn) != null);
        // The $5.00 is the premium price of $19.99 less the basic $14.99 shown in the trial test.
        assertEquals("Upgrade to Premium for $5.00 more, billed monthly. The difference is charged every month.",
                text(activity, R.id.upsell_step_two_body_tv));
        assertEquals("Confirm Upgrade", text(activity, R.id.upsell_step_two_confirm_btn));
        assertEquals("Cancel", text(activity, R.id.upsell_step_two_cancel_btn));

        activity.findViewById(R.id.upsell_step_two_confirm_btn).performClick();
        Intent next = awaitNextActivity();
        assertEquals(HOME, next.getComponent().getClassName());
        // Checks both the server record and the user stored on the device, so the upgrade must
        // have been saved locally as well as on the server.
        assertTrue(server.user("upgrade@example.com").getAsJsonArray("entitlements").toString().contains("best_of_365"));
        assertTrue(Utils.INSTANCE.getUser(app()).getEntitlements().contains("best_of_365"));
    }

    @Test
    public void anUnpaidUserSeesTheUpsellWall() {
        signIn(server(), "wall@example.com", null, null);
        UpsellActivity activity = openUpsell();

        assertEquals("Upgrade to Premium", text(activity, R.id.upsell_wall_header_tv));
        assertTrue(text(activity, R.id.upsell_wall_full_experience_tv).startsWith("Try the FULL"));
        assertFalse(text(activity, R.id.upsell_wall_full_experience_tv).contains("trial"));
        // The wall replaces step one, so step one's continue button is absent.
        assertNull(activity.findViewById(R.id.upsell_step_one_continue_btn));
    }

    @Test
    public void anUpgradeRefusedByTheServerLeavesTheUserAsTheyWere() {
        TorlaVelServer server = server();
        signIn(server, "lapsed@example.com", "active", List.of("workouts"));
        server.setSubscription("lapsed@example.com", "active", List.of("workouts"), "web");
        UpsellActivity activity = openUpsell();
        activity.findViewById(R.id.upsell_step_one_continue_btn).performClick();
        await(() -> activity.findViewById(R.id.upsell_step_two_confirm_btn) != null);

        // the subscription ended on the server meanwhile: no payment is taken for the upgrade
        server.setSubscription("lapsed@example.com", "cancelled", List.of());
        activity.findViewById(R.id.upsell_step_two_confirm_btn).performClick();

        assertEquals(HOME, awaitNextActivity().getComponent().getClassName());
        // The server grants nothing once the subscription is cancelled, and the stored user keeps
        // the "active" state it had before the confirm.
        assertEquals(0, server.user("lapsed@example.com").getAsJsonArray("entitlements").size());
        assertFalse(Utils.INSTANCE.getUser(app()).getEntitlements().contains("best_of_365"));
        assertEquals("active", Utils.INSTANCE.getUser(app()).getState());
    }

    @Test
    public void aUserWhoNeverSubscribedIsOfferedTheFreeTrial() {
        TorlaVelServer server = server();
        signIn(server, "trial@example.com", "never_subscribed", List.of("workouts"));
        server.setSubscription("trial@example.com", "never_subscribed", List.of("workouts"), "web");
        UpsellActivity activity = openUpsell();

        // A never_subscribed state turns the continue button into the trial offer and shows the
        // no-thanks button.
        assertEquals("Start Free Trial", text(activity, R.id.upsell_step_one_continue_btn));
        assertEquals("$14.99/month", text(activity, R.id.upsell_step_one_basic_price_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upsell_step_one_no_thanks_btn).getVisibility());
    }

    /** The app's sync stores the fresh user and the plans, then a blocker opens the upsell with the intent the app builds. */
    private static UpsellActivity openUpsell() {
        // startCommand with flags 0 and start id 1 runs the sync as Android would start it;
        // waiting for stopSelf means the sync has finished writing.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        await(() -> shadowOf(sync.get()).isStoppedBySelf());
        // Destroying the service closes its lifecycle so it does not carry into the activity under
        // test.
        sync.destroy();
        // The plans must be stored before the upsell opens, or step one has no prices to show.
        assertNotNull(Utils.INSTANCE.getAvailablePlans(PreferenceManager.getDefaultSharedPreferences(app())));
        BaseUIUtils.INSTANCE.goUpsell(app());
        // goUpsell only records the start request; this reads it, and removes it from the queue.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(UpsellActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UpsellActivity.class, intent).setup().get();
    }

    private static Intent awaitNextActivity() {
        // A one-element array lets the lambda keep the intent, since getNextStartedActivity
        // removes it from the queue and a second call would return another or null.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        return next[0];
    }

    private static String text(UpsellActivity activity, int id) {
        // Assumes the id names a TextView on screen; a missing view fails with a
        // NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
