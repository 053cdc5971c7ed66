/*
 * Checks the rules the account flows depend on, using AccountJobsTest's launch, welcome, showLogin
 * and forgotPassword helpers and AppTestSupport's server setup. Tests drive the real screens and
 * check field errors, routing intents and what the server recorded. await polls for the outcome of
 * background requests.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AccountJobsTest.forgotPassword;
import static com.torlavel.challenge.AccountJobsTest.launch;
import static com.torlavel.challenge.AccountJobsTest.showLogin;
import static com.torlavel.challenge.AccountJobsTest.welcome;
import static com.torlavel.challenge.AppTestSupport.PASSWORD;
import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.rebuildClient;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.torlavel.challenge.common.AmazonSignUpActivity;
import com.torlavel.challenge.common.UpsellActivity;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.GetStartedActivity;
import com.torlavel.challenge.phone.OnboardingActivity;
import com.torlavel.challenge.phone.ReactivateActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.TorlaVelServer;

/** The rules the account jobs rest on: routing by subscription state, form validation and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private TorlaVelServer server;

    @Before
    public void setUp() {
        server = server();
        rebuildClient();
    }

    @Test
    public void launchRoutesBySubscriptionState() {
        // With nobody signed in yet, launch routes to the welcome screen.
        assertEquals(GetStartedActivity.class.getName(), launch().getComponent().getClassName());

        // Each signIn replaces the previous user, so every launch below routes by the newest
        // state.
        signIn(server, "never@accounts.example.com", "never_subscribed", Collections.emptyList());
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());

        signIn(server, "paused-state@accounts.example.com", "paused", Collections.emptyList());
        Intent paused = launch();
        assertEquals(ReactivateActivity.class.getName(), paused.getComponent().getClassName());
        assertEquals("paused", paused.getStringExtra("subscription_status_key"));

        signIn(server, "cancelled@accounts.example.com", "cancelled", Collections.emptyList());
        Intent cancelled = launch();
        assertEquals("cancelled", cancelled.getStringExtra("subscription_status_key"));
        // With the cancelled route, ReactivateActivity starts UpsellActivity and finishes at once;
        // with paused, AccountJobsTest shows it staying.
        ReactivateActivity reactivate = Robolectric.buildActivity(ReactivateActivity.class, cancelled).setup().get();
        assertEquals(UpsellActivity.class.getName(), shadowOf(reactivate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reactivate.isFinishing());
    }

    @Test
    public void signInChecksItsFieldsBeforeAskingAndShowsTheServersRefusal() {
        server.addUser("careful@accounts.example.com", PASSWORD);
        GetStartedActivity welcome = welcome();
        View form = showLogin(welcome).getView();
        EditText email = form.findViewById(R.id.account_email);
        EditText password = form.findViewById(R.id.account_password);

        // With both fields empty, the email check fails first, so only the email error is asserted
        // here.
        form.findViewById(R.id.account_action_btn).performClick();
        assertEquals(welcome.getString(R.string.login_username_validation_error), String.valueOf(email.getError()));

        email.setText("careful@accounts.example.com");
        // Email filled and password empty: the password error shows, and no user is stored.
        form.findViewById(R.id.account_action_btn).performClick();
        assertEquals(welcome.getString(R.string.login_password_validation_error), String.valueOf(password.getError()));
        assertNull(Utils.INSTANCE.getUser(app()));

        password.setText("wrong-password");
        form.findViewById(R.id.account_action_btn).performClick();
        // A wrong password passes the local checks. The server's refusal arrives asynchronously as
        // login_auth_error on the password field.
        await(() -> welcome.getString(R.string.login_auth_error).equals(String.valueOf(password.getError())));
        assertNull(Utils.INSTANCE.getUser(app()));
    }

    @Test
    public void signUpRefusesAMalformedEmailAndOneTheServerHolds() {
        server.addUser("taken@accounts.example.com", PASSWORD);
        ActivityController<AmazonSignUpActivity> controller = Robolectric.buildActivity(AmazonSignUpActivity.class,
                new Intent(app(), AmazonSignUpActivity.class)).setup();
        AmazonSignUpActivity signUp = controller.get();
        signUp.findViewById(R.id.signup_activate_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText email = signUp.findViewById(R.id.login_username_et);
        ((EditText) signUp.findViewById(R.id.login_password_et)).setText(PASSWORD);

        // An email without @ fails local validation at once, with no waiting.
        email.setText("taken-at-accounts.example.com");
        signUp.findViewById(R.id.login_amazon_signin_btn).performClick();
        assertEquals(signUp.getString(R.string.login_username_validation_error), String.valueOf(email.getError()));

        email.setText("taken@accounts.example.com");
        signUp.findViewById(R.id.login_amazon_signin_btn).performClick();
        // A well-formed but registered email gets signup_email_taken only after the request
        // returns.
        await(() -> signUp.getString(R.string.signup_email_taken).equals(String.valueOf(email.getError())));
        assertNull(Utils.INSTANCE.getUser(app()));
        controller.destroy();
    }

    @Test
    public void forgotPasswordForAnUnknownEmailShowsTheFieldError() {
        GetStartedActivity welcome = welcome();
        showLogin(welcome).getView().findViewById(R.id.account_action_bottom_text).performClick();
        DialogFragment forgot = forgotPassword(welcome);
        EditText email = forgot.getView().findViewById(R.id.forgot_password_email_et);

        email.setText("stranger@accounts.example.com");
        forgot.getView().findViewById(R.id.forgot_password_confirm_btn).performClick();
        // Waits for any error to appear, then compares its text.
        await(() -> email.getError() != null);

        assertEquals("Email address does not exist on our system", email.getError().toString());
        // The dialog stays open and the server records no reset for the unknown email.
        assertTrue(forgot.isAdded());
        assertFalse(server.passwordResets().contains("stranger@accounts.example.com"));
    }
}
