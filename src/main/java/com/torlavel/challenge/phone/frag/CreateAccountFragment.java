/*
 * Runs a sign-up screen that collects an email and password, checks them locally, and sends a
 * create-user request on a background task. The button listener set up in onActivityCreated calls
 * validateFields and then createAccount. The CreateUserTask that createAccount starts copies the
 * fields on the UI thread, calls the API off it, and turns the response into field errors or the
 * success path. While the request runs, a progress dialog is shown and LockUIEvent/UnlockUIEvent
 * are posted on the shared bus; this fragment listens for them between onStart and onStop, so its
 * button is disabled and re-enabled through the bus. On success the user is saved to the default
 * shared preferences, tracking events are posted, and the screen moves on to track selection.
 */
package com.torlavel.challenge.phone.frag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.UserCreatedEvent;
import com.torlavel.challenge.common.model.UserCreation;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.LockUIEvent;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.otto.UnlockUIEvent;
import com.torlavel.challenge.common.otto.UpdateToolbarTitleEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.common.utils.Validation;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class CreateAccountFragment extends Fragment {

    private SharedPreferences mPrefs;
    private EditText mEmailET;
    private EditText mPasswordET;
    private Button mCreateAccountBtn;
    private TextView mPrivacyPolicyTV;
    private ProgressDialog progressDialog;
    private TextView mSubText;
    /**
     * Text searched for in a 400 response's HTTP reason phrase, to tell an email already in use
     * apart from other invalid input.
     */
    private final String EMAIL_ERROR_RESPONSE    = "has already been taken";
    /**
     * Holds the most recently started task so onDestroy can cancel it; each createAccount call
     * replaces it with a new instance.
     */
    CreateUserTask task;

    /**
     * Attaches an empty arguments bundle, so getArguments() returns a bundle rather than null.
     */
    public static CreateAccountFragment newInstance() {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();

        // This view was found in onCreateView, which runs before onActivityCreated; setting it any
        // earlier would hit a null field.
        mSubText.setText(getString(R.string.login_already_a_member_tv));
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mCreateAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed on every tap, whether or not validation then passes.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPasswordET.getWindowToken(), 0);

                if (validateFields()){
                    createAccount();
                }
            }
        });

        mPrivacyPolicyTV.setVisibility(View.VISIBLE);

        SpannableString mPrivStr = new SpannableString(getString(R.string.email_dislaimer));

        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                BaseUIUtils.INSTANCE.goUrlInApp(getActivity(), Constants.getInstance().httpPrivacy());
            }
        };

        // The clickable range covers indices 41 to 54 of the disclaimer string (end index 55 is
        // exclusive); setSpan throws if the string is shorter than 55 characters, so these indices
        // must change along with the string resource.
        mPrivStr.setSpan(clickSpan, 41, 55, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkest_gray_30)), 41, 55, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPrivacyPolicyTV.setText(mPrivStr);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        mPrivacyPolicyTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_create_account_step_one, container, false);

        mEmailET = (EditText) view.findViewById(R.id.account_email);
        mPasswordET = (EditText) view.findViewById(R.id.account_password);
        mCreateAccountBtn = (Button) view.findViewById(R.id.account_action_btn);
        mPrivacyPolicyTV = (TextView) view.findViewById(R.id.privacy_policy_tv);
        mSubText = (TextView) view.findViewById(R.id.login_secondary_tv);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregister in onStop, so lockUI and unlockUI only react
        // while the fragment is started.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new UpdateToolbarTitleEvent("Create Account", true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only layouts whose portrait_only flag is false change the toolbar; onStop sets it back
        // to floating under the same check.
        if(!getResources().getBoolean(R.bool.portrait_only)) BaseUIUtils.INSTANCE.setToolbarFloating(getActivity(), false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs before unregistering, so the dialog is closed and an UnlockUIEvent is posted even
        // if a request is still in flight.
        updateRefreshStatusSyncFinish();
        BusProvider.getInstance().unregister(this);
        if(!getResources().getBoolean(R.bool.portrait_only)) BaseUIUtils.INSTANCE.setToolbarFloating(getActivity(), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no field errors
        // or navigation run after the fragment is gone.
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks both fields without stopping at the first failure, so both can show errors at once;
     * returns true only when both trimmed values pass.
     */
    public boolean validateFields() {
        String username = mEmailET.getText().toString().trim();
        String password = mPasswordET.getText().toString().trim();

        boolean result = true;
        if (!Validation.validateUsername(username)) {
            mEmailET.setError(getString(R.string.login_username_validation_error));
            result = false;
        }
        if (!Validation.validatePassword(password)) {
            mPasswordET.setError(getString(R.string.login_password_validation_error));
            result = false;
        }

        return result;
    }

    /**
     * A new task is made on every call because an AsyncTask instance can execute only once.
     */
    public void createAccount() {
        task = new CreateUserTask();
        task.execute();
    }

    /**
     * Sends the trimmed field text captured in onPreExecute to the server.
     */
    private class CreateUserTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null if createUser returns null; every branch in onPostExecute checks for that.
         */
        private Response<User> loginResponse;
        private String email;
        private String password;

        @Override
        protected void onPreExecute() {
            updateRefreshStatusSyncStart();
            // The fields are read here on the UI thread, so doInBackground works only on these
            // copies.
            email = mEmailET.getText().toString().trim();
            password = mPasswordET.getText().toString().trim();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loginResponse = TorlaVel.createUser(getActivity(), new UserCreation(email, password));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isCancelled()) return;

            // The dialog is closed and the UI unlocked before branching, so every outcome, success
            // or error, re-enables the button.
            updateRefreshStatusSyncFinish();
            if (loginResponse != null && loginResponse.isSuccessful()) {
                Bundle params = new Bundle();
                // This bundle goes only with the "Onboarding User Created" analytics event.
                params.putString("Platform", "play");

                User user = loginResponse.body();

                // Set up user in shared preferences
                Utils.INSTANCE.persistUser(mPrefs, user);

                HashMap<String, String> eventProperties = new HashMap<>();
                // The email comes from the server's response body, not from the typed text.
                eventProperties.put("email", user.getEmail());
                BusProvider.getInstance().post((new SendTorlavelEvent(
                        new TorlaVelEvent(TorlaVelEvent.Type.SUBMITTED_EMAIL.getType(), eventProperties), null)));
                BusProvider.getInstance().post(new AnalyticsEvent("Onboarding User Created", AnalyticsEvent.Type.EVENT, params));

                BusProvider.getInstance().post(new AnalyticsEvent(Integer.toString(user.getId()), AnalyticsEvent.Type.CUSTOMER_ID));

                // The program id is read from the same preferences and handed to the
                // track-selection screen.
                int program_id = Utils.INSTANCE.getSurveyProgramIdSelection(mPrefs);
                BaseUIUtils.INSTANCE.goSelectTrack(getContext(), program_id);

                BusProvider.getInstance().post(new UserCreatedEvent(user));
            }
            else if (loginResponse != null && loginResponse.code() == 400) {
                // raw().message() is the HTTP reason phrase; a null phrase becomes a placeholder
                // so contains() has a string to search. For example, a phrase containing "has
                // already been taken" gives the email-taken error, and anything else gives the
                // generic invalid error.
                String failureMessage = (loginResponse.raw().message() != null) ? loginResponse.raw().message() : "[unknown error]";

                if (failureMessage.contains(EMAIL_ERROR_RESPONSE)) {
                    mEmailET.setError(getString(R.string.signup_email_taken));
                } else {
                    mEmailET.setError(getString(R.string.signup_invalid));
                }
            }
            else if (loginResponse != null && (loginResponse.code() > 400 && loginResponse.code() < 500)) {
                mEmailET.setError(getString(R.string.signup_email_taken));
            }
            else {
                // Reached when the response is null, or unsuccessful with a code outside 400–499,
                // such as 500; a null response shows "[unknown error]" and the message goes on the
                // password field.
                String failureMessage = (loginResponse != null) ? loginResponse.raw().message() : "[unknown error]";
                mPasswordET.setError("An error occurred: " + failureMessage);
            }
        }
    }

    /**
     * The dialog is created on first use and reused after that. Any exception while creating or
     * showing it is printed and swallowed, so the request still goes ahead.
     */
    private void updateRefreshStatusSyncStart() {
        try {
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            // This fragment is itself registered on the bus, so this post reaches its own lockUI
            // as well as any other subscribers.
            BusProvider.getInstance().post(new LockUIEvent());

            if (progressDialog!=null && !progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getText(R.string.creating_account));
                progressDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called more than once: a repeat call posts UnlockUIEvent again and skips dismiss
     * because the dialog is no longer showing.
     */
    private void updateRefreshStatusSyncFinish() {
        try {
            BusProvider.getInstance().post(new UnlockUIEvent());
            if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void lockUI(LockUIEvent event) {
        mCreateAccountBtn.setEnabled(false);
    }

    @Subscribe
    public void unlockUI(UnlockUIEvent event) {
        mCreateAccountBtn.setEnabled(true);
    }
}
