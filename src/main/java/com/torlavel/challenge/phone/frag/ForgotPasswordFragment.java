/*
 * Dialog that asks for an email address and requests a password reset. newInstance stores the
 * email in the arguments, onCreate copies it out, onCreateView binds the views, and
 * onActivityCreated wires the buttons and prefills the field. Confirm validates the text and
 * starts ResetTask. ResetTask posts an analytics event, calls TorlaVel.resetPassword in the
 * background, and then either shows a toast and dismisses on a 2xx status or marks the field with
 * an error.
 */
package com.torlavel.challenge.phone.frag;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.api.TorlaVelResponse;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.utils.Validation;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class ForgotPasswordFragment extends DialogFragment {

    private static final String EMAIL_KEY = "email_key";

    Button mResetBtn;
    EditText mEmailET;
    ResetTask mResetTask;
    Button mCancelButton;
    private String mEmail;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ForgotPasswordFragment.
     */
    public static ForgotPasswordFragment newInstance(String email) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        // Arguments are restored when the framework re-creates the fragment through the empty
        // constructor, so the email survives re-creation.
        args.putString(EMAIL_KEY, email);
        fragment.setArguments(args);
        return fragment;
    }

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEmail = getArguments().getString(EMAIL_KEY);
        }
        // The dialog Fragment's style is STYLE_NO_TITLE with the app's dialog theme
        setStyle(STYLE_NO_TITLE, R.style.DBMaterialDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doValidateCredentials();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // mEmail is null when no arguments were given, and setText(null) leaves the field empty.
        mEmailET.setText(mEmail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        mEmailET = (EditText) view.findViewById(R.id.forgot_password_email_et);
        mResetBtn = (Button) view.findViewById(R.id.forgot_password_confirm_btn);
        mCancelButton = (Button) view.findViewById(R.id.forgot_password_cancel_btn);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mResetTask != null) {
            mResetTask.cancel(true);
        }
    }

    private void doValidateCredentials() {
        String email = mEmailET.getText().toString();
        // Invalid input only marks the field with an error, and no request is sent.
        if (!Validation.validateUsername(email)) {
            mEmailET.setError(getString(R.string.login_username_validation_error));
        } else {
            // Each press starts a new task. mResetTask keeps only the latest one, which onDestroy
            // cancels.
            mResetTask = new ResetTask();
            mResetTask.execute(email);
        }
    }


    // Async task to contact the server forgot password API
    private class ResetTask extends AsyncTask<String, Void, Void> {

        private TorlaVelResponse resetResponse;

        @Override
        protected void onPreExecute() {
            BusProvider.getInstance().post(new AnalyticsEvent("Existing User Forgot Password", AnalyticsEvent.Type.EVENT));
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Runs off the UI thread. A null result leads to the error branch in onPostExecute.
            resetResponse = TorlaVel.resetPassword(getActivity(), strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Stops if the task was cancelled or the fragment is detached, since both the toast
            // and the field error need a live activity.
            if (isCancelled() || getActivity() == null) return;
            // Stays 0 when there is no response, which fails the range check below.
            int responseCode = 0;
            if (resetResponse != null) {
                StatusLine statusLine = resetResponse.getResponse().getStatusLine();
                responseCode = statusLine.getStatusCode();
            }
            // Success is 200 to 299. For example, 204 shows the toast and dismisses, while 404 or
            // 0 shows the error.
            if (responseCode >= HttpStatus.SC_OK && responseCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                Toast.makeText(getActivity(), "Please check your email for reset " +
                        "instructions", Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                mEmailET.setError("Email address does not exist on our system");
            }
        }
    }
}
