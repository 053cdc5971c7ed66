/*
 * Robolectric tests of the card checkout shown inside onboarding. openCheckout runs the sync
 * service until it stops itself, so the plans are stored. It then opens onboarding from the intent
 * UIUtils starts, waits for the survey, and posts GetStartedEvent on the bus to bring up the card
 * form. Each test fills in or leaves the fields, taps the complete button, and checks toasts,
 * dialogs, field errors, the stub server's user and the stored user. mController keeps the
 * onboarding controller from openCheckout so closeOnboarding can destroy it after each test.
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

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlavel.challenge.common.TorlaVelChallenge;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GetStartedEvent;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.OnboardingActivity;
import com.torlavel.challenge.phone.utils.UIUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.TorlaVelServer;

/** The card checkout that onboarding hosts once the user picked a program. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

    /**
     * Set by openCheckout, which each test calls, and read by closeOnboarding.
     */
    private ActivityController<OnboardingActivity> mController;

    @Test
    public void aCardPaymentFailsWithoutAPaymentProcessorAndTheUserStaysUnpaid() {
        // The status and entitlement arguments are null, so the user starts with no subscription
        // and no entitlements.
        TorlaVelServer server = server();
        signIn(server, "card@example.com", null, null);
        OnboardingActivity activity = openCheckout();

        // the client token is refused: the code's message, and the base plan with its disclaimer
        await(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        ListView products = activity.findViewById(R.id.products_list);
        assertEquals(1, products.getAdapter().getCount());
        assertTrue(text(activity, R.id.billing_disclaimer_tv).contains("charged $14.99 USD"));

        ((EditText) activity.findViewById(R.id.billing_first_name_et)).setText("Ada");
        ((EditText) activity.findViewById(R.id.billing_last_name_et)).setText("Lovelace");
        ((EditText) activity.findViewById(R.id.credit_card_number)).setText("4111 1111 1111 1111");
        ((EditText) activity.findViewById(R.id.credit_card_cvv)).setText("123");
        ((Spinner) activity.findViewById(R.id.credit_card_expiration_month)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.credit_card_expiration_year)).setSelection(2);
        ((EditText) activity.findViewById(R.id.billing_zip_code_et)).setText("10001");
        // The progress dialog is checked right after the click, before the payment request has any
        // answer.
        activity.findViewById(R.id.onboarding_complete_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Once the dialog closes, the counting idling resource must also be idle, so no background
        // work is still pending when the outcome is read.
        await(() -> !progress.isShowing());
        assertTrue(((TorlaVelChallenge) app()).getCountingIdlingResource().isIdleNow());
        // The failure leaves the server's user inactive, stores no entitlements on the device and
        // starts no new screen, so the user stays on the checkout.
        assertFalse(server.user("card@example.com").get("active_subscriber").getAsBoolean());
        assertTrue(Utils.INSTANCE.getUser(app()).getEntitlements().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theCardFieldsAreCheckedAndTheirErrorsShown() {
        signIn(server(), "fields@example.com", null, null);
        OnboardingActivity activity = openCheckout();
        EditText number = activity.findViewById(R.id.credit_card_number);

        // the brand icon follows the number
        number.setText("3782 822463 10005");
        // Index 2 of getCompoundDrawables is the right-hand drawable. A fifteen-digit number
        // starting 37 gives one brand icon, and the four digits 4111 already switch it to another,
        // so the brand is read from the leading digits.
        assertEquals(R.drawable.cc_amex, shadowOf(number.getCompoundDrawables()[2]).getCreatedFromResId());
        number.setText("4111");
        assertEquals(R.drawable.cc_visa, shadowOf(number.getCompoundDrawables()[2]).getCreatedFromResId());

        // a province is asked for outside the United States only
        Spinner country = activity.findViewById(R.id.billing_country_spinner);
        assertEquals("United States", country.getSelectedItem());
        assertEquals(View.GONE, activity.findViewById(R.id.billing_province_et).getVisibility());
        // Index 1 is a country other than the United States.
        country.setSelection(1);
        // Idling the main looper lets the spinner's new selection reach its listener before the
        // province field's visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.billing_province_et).getVisibility());

        // invalid fields show their errors and nothing goes out
        activity.findViewById(R.id.onboarding_complete_btn).performClick();
        // The number is still the four digits 4111 from the brand check and the postal code was
        // never typed, so both fail. Waiting for the idling resource lets validation finish first.
        await(() -> ((TorlaVelChallenge) app()).getCountingIdlingResource().isIdleNow());
        assertEquals("Please enter a valid card number.", String.valueOf(number.getError()));
        assertEquals("Please enter a valid postal code.",
                String.valueOf(((EditText) activity.findViewById(R.id.billing_zip_code_et)).getError()));
        // The latest dialog is not showing, so no progress dialog came up and no payment was
        // started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Leaves the bus as it was: onboarding unregisters in onDestroy. */
    @After
    public void closeOnboarding() {
        mController.destroy();
    }

    /** The app's sync stores the plans; onboarding opens with its survey, and the event that ends it brings the checkout. */
    private OnboardingActivity openCheckout() {
        // startCommand(0, 1) delivers the intent with no flags and start id 1. The service
        // stopping itself marks its sync as done, and only then is it destroyed.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        await(() -> shadowOf(sync.get()).isStoppedBySelf());
        sync.destroy();
        // The checkout's products come from these plans in the default shared preferences.
        assertNotNull(Utils.INSTANCE.getAvailablePlans(PreferenceManager.getDefaultSharedPreferences(app())));
        UIUtils.goOnboarding(app());
        // goOnboarding only starts the activity. The test builds it from the recorded intent, and
        // setup takes it through create, start and resume.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        mController = Robolectric.buildActivity(OnboardingActivity.class, intent).setup();
        OnboardingActivity activity = mController.get();
        // the survey's first question is up; its recommendation screen posts the event once a program is picked
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.survey_question_container) != null);
        // The event is posted straight on the bus, so the checkout comes up without answering the
        // survey.
        BusProvider.getInstance().post(new GetStartedEvent());
        // The card number field exists only once the checkout has replaced the survey.
        await(() -> activity.findViewById(R.id.credit_card_number) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onboarding_complete_btn).getVisibility());
        return activity;
    }

    /**
     * Throws ClassCastException if the view under that id is not a TextView.
     */
    private static String text(OnboardingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
