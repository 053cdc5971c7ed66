/*
 * Runs the app's account flows end to end under Robolectric: launch routing, the welcome screen,
 * sign-in, forgot password, sign-up, onboarding, reactivation and sign-out. Each test works
 * against the TorlaVelServer from AppTestSupport.server(), and setUp calls rebuildClient before
 * each one. The static helpers launch, welcome, showLogin, forgotPassword and prefs are shared
 * with AccountRulesTest. launch drives the splash screen and the SyncService it starts, then
 * returns the routed intent, which tests pass to buildActivity to open the next screen. Assertions
 * check the screens started, the locally stored user and default SharedPreferences, and what the
 * server recorded.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.PASSWORD;
import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.rebuildClient;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torlavel.challenge.common.AmazonSignUpActivity;
import com.torlavel.challenge.common.WebviewActivity;
import com.torlavel.challenge.common.frag.PlansFragment;
import com.torlavel.challenge.common.frag.RecommendationFragment;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.UserLogoutEvent;
import com.torlavel.challenge.common.service.SelectTrackService;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.GetStartedActivity;
import com.torlavel.challenge.phone.HomeActivity;
import com.torlavel.challenge.phone.NewAppPromoActivity;
import com.torlavel.challenge.phone.OnboardingActivity;
import com.torlavel.challenge.phone.ReactivateActivity;
import com.torlavel.challenge.phone.SpotlightActivity;
import com.torlavel.challenge.phone.frag.CredentialsFragment;
import com.torlavel.challenge.phone.frag.TorlaVelBillingFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.TorlaVelServer;

/**
 * The account jobs as a user runs them: from the launcher (or the sign-up intent) against the server stand-in, one
 * test a job, checking what the screen shows and what the stand-in now holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private TorlaVelServer server;

    @Before
    public void setUp() {
        // Each test takes the server and rebuilds the client before anything is launched.
        server = server();
        rebuildClient();
    }

    @Test
    public void launchRoutesAUserTheServerNowCountsAsPaidToHome() {
        signIn(server, "launch@accounts.example.com", "never_subscribed", Collections.emptyList());
        // Signing in with never_subscribed alone routes to OnboardingActivity, as AccountRulesTest
        // shows. This later server change to active with one entitlement is what launch must pick
        // up to route to Home and store the entitlement locally.
        server.setSubscription("launch@accounts.example.com", "active", Collections.singletonList("workouts"));

        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(Collections.singletonList("workouts"), new ArrayList<>(Utils.INSTANCE.getUser(app()).getEntitlements()));
    }

    @Test
    public void welcomeScreenOffersSignInCreateAccountAndTerms() {
        GetStartedActivity welcome = welcome();

        // The create-account button opens NewAppPromoActivity, read from the shadow's queue of
        // started activities.
        welcome.findViewById(R.id.create_account_btn).performClick();
        assertEquals(NewAppPromoActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        TextView terms = welcome.findViewById(R.id.getstarted_terms_tv);
        // Takes the first ClickableSpan in the terms text and checks that the text it covers is
        // exactly Terms, so the link sits on that word.
        ClickableSpan link = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0];
        assertEquals("Terms", terms.getText().subSequence(((Spanned) terms.getText()).getSpanStart(link),
                ((Spanned) terms.getText()).getSpanEnd(link)).toString());
        link.onClick(terms);
        Intent web = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        // The WebviewActivity intent carries the terms URL under the URL extra key.
        assertEquals(Constants.getInstance().httpTerms(), web.getStringExtra(Constants.getInstance().URL));

        assertTrue(showLogin(welcome) instanceof CredentialsFragment);
    }

    @Test
    public void signInStoresUserAndCookieStartsSyncAndRoutes() {
        server.addUser("member@accounts.example.com", PASSWORD);
        GetStartedActivity welcome = welcome();
        // The fragment returned by showLogin holds the email and password fields and the action
        // button.
        View form = showLogin(welcome).getView();

        ((EditText) form.findViewById(R.id.account_email)).setText("member@accounts.example.com");
        ((EditText) form.findViewById(R.id.account_password)).setText(PASSWORD);
        form.findViewById(R.id.account_action_btn).performClick();
        // The sign-in request completes asynchronously; await idles the looper until the welcome
        // activity finishes.
        await(welcome::isFinishing);

        assertEquals(OnboardingActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals("member@accounts.example.com", Utils.INSTANCE.getUser(app()).getEmail());
        // An absent cookie key reads as the empty default and fails, so this proves a non-empty
        // cookie set was stored.
        assertFalse(prefs().getStringSet(Constants.getInstance().COOKIE_KEY, Collections.emptySet()).isEmpty());
        // Any started SyncService passes, since other services may have been started alongside it.
        assertTrue(shadowOf(app()).getAllStartedServices().stream()
                .anyMatch(started -> SyncService.class.getName().equals(started.getComponent().getClassName())));
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownEmail() {
        server.addUser("forgetful@accounts.example.com", PASSWORD);
        GetStartedActivity welcome = welcome();
        View form = showLogin(welcome).getView();
        ((EditText) form.findViewById(R.id.account_email)).setText("forgetful@accounts.example.com");

        // The bottom text under the sign-in form opens the forgot-password dialog, found by its
        // fragment tag.
        form.findViewById(R.id.account_action_bottom_text).performClick();
        DialogFragment forgot = forgotPassword(welcome);
        // The dialog is prefilled with the email typed into the sign-in form.
        assertEquals("forgetful@accounts.example.com", ((EditText) forgot.getView().findViewById(R.id.forgot_password_email_et)).getText().toString());
        forgot.getView().findViewById(R.id.forgot_password_confirm_btn).performClick();
        // The dialog removes itself once the reset request succeeds, and the toast and the
        // server's reset list are checked after that.
        await(() -> !forgot.isAdded());

        assertEquals("Please check your email for reset instructions", ShadowToast.getTextOfLatestToast());
        assertTrue(server.passwordResets().contains("forgetful@accounts.example.com"));
    }

    @Test
    public void signUpCreatesTheAccountFollowsTheProgramAndShowsThePlans() {
        // Opened with an explicit intent rather than through launch.
        ActivityController<AmazonSignUpActivity> controller = Robolectric.buildActivity(AmazonSignUpActivity.class,
                new Intent(app(), AmazonSignUpActivity.class)).setup();
        AmazonSignUpActivity signUp = controller.get();
        // Program id 2 is cached before sign-up and must come back as the id extra of the
        // SelectTrackService start.
        Utils.INSTANCE.cacheSurveyProgramIdSelection(2, prefs());

        signUp.findViewById(R.id.signup_activate_btn).performClick();
        // Idled so the fields shown after the activate tap are in place before they are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) signUp.findViewById(R.id.login_username_et)).setText("newbie@accounts.example.com");
        ((EditText) signUp.findViewById(R.id.login_password_et)).setText(PASSWORD);
        signUp.findViewById(R.id.login_amazon_signin_btn).performClick();
        // Looked up on getFragmentManager, the framework manager, not the support one.
        await(() -> signUp.getFragmentManager().findFragmentById(R.id.amazon_sign_up_container) instanceof PlansFragment);

        assertNotNull(server.user("newbie@accounts.example.com"));
        assertEquals("newbie@accounts.example.com", Utils.INSTANCE.getUser(app()).getEmail());
        Intent follow = shadowOf(app()).getNextStartedService();
        assertEquals(SelectTrackService.class.getName(), follow.getComponent().getClassName());
        // Default 0 makes a missing id extra fail the check.
        assertEquals(2, follow.getIntExtra("id", 0));
        controller.destroy();
    }

    @Test
    public void onboardingRunsTheSurveyRecommendsAndRefusesThePayment() {
        // Signed in with no state and no entitlements, which launch routes to OnboardingActivity.
        signIn(server, "starter@accounts.example.com", null, null);
        Intent route = launch();
        assertEquals(OnboardingActivity.class.getName(), route.getComponent().getClassName());
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, route).setup().get();

        // answerFirst waits for each question text and taps its first answer. After the second
        // answer, RecommendationFragment replaces the questions.
        answerFirst(onboarding, "What is your main goal?");
        answerFirst(onboarding, "How active are you now?");
        await(() -> onboarding.getSupportFragmentManager().findFragmentById(R.id.survey_question_container) instanceof RecommendationFragment);
        // The server stored goal-lose for the first answer to the goal question.
        assertEquals("goal-lose", server.surveyAnswers("starter@accounts.example.com").get("goal").getAsString());

        onboarding.findViewById(R.id.recommendation_top_btn).performClick();
        // The payment attempt ends in the player error toast. The billing fragment stays attached,
        // the complete button is visible and the server still lists no entitlements.
        await(() -> onboarding.getString(R.string.player_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(onboarding.getSupportFragmentManager().findFragmentByTag(TorlaVelBillingFragment.TAG));
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.onboarding_complete_btn).getVisibility());
        assertEquals(0, server.user("starter@accounts.example.com").getAsJsonArray("entitlements").size());
    }

    @Test
    public void reactivationOfAPausedUserAsksTheServerAndStaysWhileUnpaid() {
        signIn(server, "paused@accounts.example.com", "paused", Collections.emptyList());
        Intent route = launch();
        // The route carries the subscription state under the subscription_status_key extra.
        assertEquals("paused", route.getStringExtra("subscription_status_key"));
        ReactivateActivity reactivate = Robolectric.buildActivity(ReactivateActivity.class, route).setup().get();

        reactivate.findViewById(R.id.churned_reactivate_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the locally stored user state turning active, which happens after the
        // background request.
        await(() -> "active".equals(Utils.INSTANCE.getUser(app()).getState()));

        assertEquals("active", server.user("paused@accounts.example.com").get("state").getAsString());
        // Although the state is now active, the screen neither finishes nor starts another
        // activity.
        assertFalse(reactivate.isFinishing());
        assertNull(shadowOf(reactivate).getNextStartedActivity());
    }

    @Test
    public void signOutFromHomeForgetsTheUserAndReturnsToWelcome() {
        signIn(server, "leaving@accounts.example.com", "active", Collections.singletonList("workouts"));
        Intent route = launch();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, route).setup().get();
        // Home refreshes the user in a background task as it starts; the user signs out once that has run
        AtomicBoolean refreshed = new AtomicBoolean();
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this
        // marker sets the flag, the refresh task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> refreshed.set(true));
        await(refreshed::get);
        // Visit id read before sign-out, so the later check proves it was replaced.
        String visit = prefs().getString(Constants.getInstance().KEY_VISIT_ID, "");
        List<UserLogoutEvent> logouts = new ArrayList<>();
        // Otto delivers to @Subscribe methods of a registered object, so this anonymous object
        // collects logout events.
        Object listener = new Object() {
            @Subscribe
            public void loggedOut(UserLogoutEvent event) {
                logouts.add(event);
            }
        };
        BusProvider.getInstance().register(listener);

        home.findViewById(R.id.drawer_item_sign_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button before the stored state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before asserting, so the listener does not stay on the shared bus for later
        // tests.
        BusProvider.getInstance().unregister(listener);

        assertNull(Utils.INSTANCE.getUser(app()));
        assertFalse(prefs().contains(Constants.getInstance().COOKIE_KEY));
        // Sign-out must store a different visit id from the one read before it.
        assertNotEquals(visit, prefs().getString(Constants.getInstance().KEY_VISIT_ID, ""));
        assertEquals(1, logouts.size());
        assertEquals(GetStartedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * Opens the launcher, runs the SyncService it starts the way Android would, and returns the intent of the screen
     * it routes to; started activities and services are cleared after.
     */
    static Intent launch() {
        // The launcher intent for the app's own package, as the home screen would send it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(SpotlightActivity.class, launch).setup().get();
        Intent sync = shadowOf(app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // Robolectric does not run started services itself; building the service and calling
        // startCommand with flags 0 and start id 1 plays Android's part so the splash can finish.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        await(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Cleared so later getNextStartedService calls see only services started after launch.
        shadowOf(app()).clearStartedServices();
        return next;
    }

    /** The welcome screen the launcher routes a device without a user to. */
    static GetStartedActivity welcome() {
        Intent route = launch();
        assertEquals(GetStartedActivity.class.getName(), route.getComponent().getClassName());
        GetStartedActivity welcome = Robolectric.buildActivity(GetStartedActivity.class, route).setup().get();
        // Cleared again so services started during the welcome screen's setup do not reach the
        // test's own checks.
        shadowOf(app()).clearStartedServices();
        return welcome;
    }

    /** Taps the welcome screen's sign-in button and returns the form it shows. */
    static DialogFragment showLogin(FragmentActivity welcome) {
        welcome.findViewById(R.id.getstarted_login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The login form is a DialogFragment placed in content_frame, so it is found by container
        // id.
        return (DialogFragment) welcome.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static DialogFragment forgotPassword(FragmentActivity welcome) {
        // Idles first so the transaction from the tap is committed before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("forgot_password_fragment");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Waits until the question TextView exists and shows exactly this text, then taps the answer
     * button of the first answer row.
     */
    private static void answerFirst(FragmentActivity onboarding, String question) {
        await(() -> {
            TextView shown = onboarding.findViewById(R.id.survey_question_tv);
            return shown != null && question.contentEquals(shown.getText());
        });
        ViewGroup answers = onboarding.findViewById(R.id.survey_answer_holder);
        answers.getChildAt(0).findViewById(R.id.survey_answer_btn).performClick();
    }
}
