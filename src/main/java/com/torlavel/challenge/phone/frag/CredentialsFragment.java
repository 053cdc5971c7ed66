/*
 * Shows a sign-in dialog fragment that checks the entered username and password, logs in on a
 * background task, and routes the user according to the account returned. onCreateView inflates
 * and labels the layout. onActivityCreated reads the toolbar flag, connects the keyboard's done
 * action and the sign-in button to doValidateCredentials, sends forgot-password taps to the bus,
 * and prefills the username with the first device account name shaped like an email.
 * doValidateCredentials stores the trimmed values in fields that LoginTask reads on its worker
 * thread. While the request runs, the UI is locked through bus events that this fragment receives
 * between onResume and onPause. A successful login posts tracking events, starts SyncService,
 * opens the next screen, and finishes the host activity.
 */
package com.torlavel.challenge.phone.frag;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.ForgotPasswordEvent;
import com.torlavel.challenge.common.otto.LockUIEvent;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.otto.UnlockUIEvent;
import com.torlavel.challenge.common.otto.UpdateToolbarTitleEvent;
import com.torlavel.challenge.common.otto.UserLoginEvent;
import com.torlavel.challenge.common.service.SyncService;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Validation;
import com.torlavel.challenge.phone.utils.UIUtils;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.regex.Pattern;

import retrofit2.Response;

public class CredentialsFragment extends DialogFragment   {
    public static final String TAG = "CredentialsFragment";

    /**
     * Argument key written by newInstance and read in onActivityCreated.
     */
    private static final String SHOW_TOOLBAR_KEY = "toolbar_key";
    private SharedPreferences mPrefs;

    private EditText mUsernameET;
    private EditText mPasswordET;
    private TextView mSubText;
    private Button mForgotPasswordBT;
    private Button mSignInBtn;
    private TextView mToolbarTitle;
    private Toolbar mToolbar;
    /**
     * username and password are set on the UI thread by doValidateCredentials just before
     * LoginTask starts, and are read in its doInBackground.
     */
    private String username = null;
    private String password = null;
    /**
     * Stays false unless the arguments carry true under SHOW_TOOLBAR_KEY.
     */
    public boolean mShowToolbar;
    private LoginTask mLoginTask;
    private ProgressDialog progressDialog;



    public static CredentialsFragment newInstance(boolean showToolbar) {

        CredentialsFragment f = new CredentialsFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_TOOLBAR_KEY, showToolbar);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // Arguments are null when the fragment is created without newInstance; the toolbar then
        // keeps the visibility set in the layout.
        if (args != null) {
            mShowToolbar = args.getBoolean(SHOW_TOOLBAR_KEY);
        }

        if (mShowToolbar) {
            mToolbar.setVisibility(View.VISIBLE);
        }

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A new dialog is made each time onActivityCreated runs; the lock and unlock helpers only
        // ever use this one.
        progressDialog = new ProgressDialog(getActivity());

        // Sign in when the keyboard's done action is pressed
        mPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    doValidateCredentials();
                    return true;
                }
                return false;
            }
        });

        mSignInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doValidateCredentials();
            }
        });

        mForgotPasswordBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPasswordDialog();
            }
        });

        // The early return ends onActivityCreated, so this loop must stay last: any setup placed
        // after it would be skipped whenever a device account name matches. If nothing matches,
        // the username field is left empty and focus is not moved.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accts = AccountManager.get(getActivity()).getAccounts();
        for(Account acct : accts) {
            if (emailPattern.matcher(acct.name).matches()) {
                mUsernameET.setText(acct.name);
                mPasswordET.requestFocus();
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_login, null);

        mToolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        mUsernameET = (EditText) layout.findViewById(R.id.account_email);
        mPasswordET = (EditText) layout.findViewById(R.id.account_password);
        mToolbarTitle = (TextView) layout.findViewById(R.id.account_action_toolbar_title);
        mSignInBtn = (Button) layout.findViewById(R.id.account_action_btn);
        mForgotPasswordBT = (Button) layout.findViewById(R.id.account_action_bottom_text);
        mSubText = (TextView) layout.findViewById(R.id.login_secondary_tv);

        mSubText.setText(getString(R.string.forgot_password_tv));
        mForgotPasswordBT.setText(getString(R.string.forgot_password_btn));
        mToolbarTitle.setText(getString(R.string.settings_account_sign_in_title));
        mSignInBtn.setText(getString(R.string.login_signin_btn));

        // Show the soft keyboard
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return layout;
    }

    /**
     * Stops at the first failing check; for example, if both fields are invalid, only the username
     * error is shown and no task starts.
     */
    private void doValidateCredentials() {
        username = mUsernameET.getText().toString().trim();
        password = mPasswordET.getText().toString().trim();

        if (!Validation.validateUsername(username)) {
            mUsernameET.setError(getString(R.string.login_username_validation_error));
        }
        else if (!Validation.validatePassword(password)) {
            mPasswordET.setError(getString(R.string.login_password_validation_error));
        }
        else {
            mLoginTask = new LoginTask();
            mLoginTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here pairs with unregister in onPause, so lock and unlock events only
        // change the buttons while the fragment is resumed.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new UpdateToolbarTitleEvent(getString(R.string.settings_account_sign_in_title), true));
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
        // Pausing closes the dialog and re-enables the buttons even if LoginTask is still running.
        updateRefreshStatusSyncFinish();
    }

    private class LoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null if login returns null, and that falls into the failure branch.
         */
        private Response<User> loginResponse;

        @Override
        protected void onPreExecute() {
            updateRefreshStatusSyncStart();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loginResponse = TorlaVel.login(getActivity(), username, password);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // getActivity() is null once the fragment is detached; the result is dropped then, and
            // the dialog is left as onPause left it.
            if (isCancelled()) return;
            if (getActivity() == null) return;
            updateRefreshStatusSyncFinish();

            if (loginResponse != null && loginResponse.isSuccessful()) {
                BusProvider.getInstance().post((new SendTorlavelEvent(
                        new TorlaVelEvent(TorlaVelEvent.Type.LOGGED_IN.getType(), new HashMap<String, String>()), null)));
                BusProvider.getInstance().post(new AnalyticsEvent("Login As Existing User", AnalyticsEvent.Type.EVENT));

                User user = loginResponse.body();
                BusProvider.getInstance().post(new AnalyticsEvent(Integer.toString(user.getId()), AnalyticsEvent.Type.CUSTOMER_ID));

                // ACTION_SYNC is sent explicitly to SyncService, which starts syncing once the
                // user is logged in.
                Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), SyncService.class);
                getActivity().startService(intent);

                // Route the user based on entitlements and subscription state
                if (user.getEntitlements().size() > 0) {
                    BaseUIUtils.INSTANCE.goHomeTop(getActivity());
                    BusProvider.getInstance().post(new UserLoginEvent());
                }
                else if (user.getState().equalsIgnoreCase("never_subscribed")) {
                    UIUtils.goOnboarding(getActivity());
                } else {
                    UIUtils.goReactivate(getActivity(), user.getState());
                }

                // The host activity is finished after each of the three routes.
                getActivity().finish();
            }
            else {
                // Every failure, whether a null response or any unsuccessful code, shows the same
                // authentication error; the server's message is not shown.
                BusProvider.getInstance().post(new AnalyticsEvent("Login Failed", AnalyticsEvent.Type.EVENT));
                mPasswordET.setError(getString(R.string.login_auth_error));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoginTask != null) {
            // Cancelling makes AsyncTask skip onPostExecute, so no routing or finish() runs after
            // destruction.
            mLoginTask.cancel(true);
        }
    }

    /**
     * The dialog is not created here; if it is null, only the lock event is posted.
     */
    private void updateRefreshStatusSyncStart() {
        try {
            BusProvider.getInstance().post(new LockUIEvent());

            if (progressDialog!=null && !progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getText(R.string.login_signing_in));
                progressDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateRefreshStatusSyncFinish() {
        try {
            BusProvider.getInstance().post(new UnlockUIEvent());
            if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the untrimmed text, which may differ from the trimmed value used for login.
     */
    public String getEmail() {
        return mUsernameET.getText().toString();
    }

    private void showForgotPasswordDialog() {
        // Only posts the event on the bus; any response to it belongs to its subscribers.
        BusProvider.getInstance().post(new ForgotPasswordEvent());
    }

    @Subscribe
    public void lockUI(LockUIEvent event) {
        // Both buttons are disabled during a request; the IME done action is not blocked by this.
        mSignInBtn.setEnabled(false);
        mForgotPasswordBT.setEnabled(false);
    }

    @Subscribe
    public void unlockUI(UnlockUIEvent event) {
        mSignInBtn.setEnabled(true);
        mForgotPasswordBT.setEnabled(true);
    }
}
