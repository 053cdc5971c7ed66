/*
 * Sign-up screen that creates a TorlaVel account from an email and a password. It fills the email
 * from the first device account whose name is an email address. After both fields pass validation,
 * CreateUserTask calls TorlaVel.createUser off the main thread while a progress dialog is shown.
 * On success it stores the user, opens track selection and posts ShowPlansEvent; on failure it
 * maps the HTTP status to a field error or a toast. The fragment is registered on the event bus
 * between onResume and onPause.
 */
package com.torlavel.challenge.common.frag;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.UserCreation;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.ShowPlansEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.common.utils.Validation;

import java.util.regex.Pattern;

import retrofit2.Response;

public class AmazonCredentialsFragment extends Fragment {

	public static final String TAG = "AmazonCredentialsFragment";
	
	/**
	 * Copied from the fields in doValidateCredentials and read later by the background task, so
	 * they hold the values as they were when the task was submitted.
	 */
	private String mUsername = null;
	private String mPassword = null;
	
	private EditText mUsernameET;
	private EditText mPasswordET;
	private Button mSignInBtn;
	private TextView mSignUpTitle;

	private SharedPreferences mPrefs;
	
	private CreateUserTask mCreateUserTask;
	private ProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflated with no parent, so the root's layout parameters come from the container the
		// fragment is placed in.
		View view = inflater.inflate(R.layout.activity_lab_login, null);

		mUsernameET = (EditText) view.findViewById(R.id.login_username_et);
		mPasswordET = (EditText) view.findViewById(R.id.login_password_et);
		mSignInBtn = (Button) view.findViewById(R.id.login_amazon_signin_btn);
		mSignUpTitle = (TextView) view.findViewById(R.id.sign_in_title_tv);
		
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mProgressDialog = new ProgressDialog(getActivity());
		
		// The Done key on the password field runs the same validation path as the button.
		mPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
        		if (actionId == EditorInfo.IME_ACTION_DONE) {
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

		mSignInBtn.setText(getString(R.string.signup_signin_btn));
		mSignUpTitle.setText(getText(R.string.settings_account_sign_up_title));
		
		// get the username from the device account. If it can't be found
		// the focus will remain on the user name field so that the user can manually enter it
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	    // Uses the first account whose name matches the email pattern; if none matches, the
	    // username field stays empty.
	    AccountManager am = AccountManager.get(getActivity());
	    Account[] accounts = am.getAccounts();
	    for (Account account : accounts) {
	        if (emailPattern.matcher(account.name).matches()) {
	            mUsernameET.setText(account.name);
	            // found it, now set focus on the password field
	            mPasswordET.requestFocus();
	            break;
	        }
	    }
		
	}

	/**
	 * Email is checked before password, so at most one error is shown per attempt, and no task
	 * starts unless both pass.
	 */
	private void doValidateCredentials() {

		mUsername = mUsernameET.getText().toString();
		mPassword = mPasswordET.getText().toString();
		
		if(!Validation.validateEmail(mUsername)) {
			mUsernameET.setError(getString(R.string.login_username_validation_error));
			return;
		}
		
		if(!Validation.validatePassword(mPassword)){
			mPasswordET.setError(getString(R.string.login_password_validation_error));
			return;
		}
		
		// Each valid attempt creates a new task, and the field keeps only the latest one for
		// onDestroy to cancel.
		mCreateUserTask = new CreateUserTask();
    	mCreateUserTask.execute();
	}

	@Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().post(new AnalyticsEvent(AmazonCredentialsFragment.class.getSimpleName(), AnalyticsEvent.Type.SCREEN));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events reach this fragment only while it is
        // resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
	
    /**
     * Shows the dialog only if it is not already showing; any exception thrown while showing is
     * printed and swallowed.
     */
    private void updateRefreshStatusSyncStart() {
    	try { 
	    	if(mProgressDialog != null && !mProgressDialog.isShowing()) {
	    		mProgressDialog.setMessage(getResources().getText(R.string.login_signing_in));
	    		mProgressDialog.show();
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    private void updateRefreshStatusSyncFinish() {
    	try { 
	    	if(mProgressDialog != null && mProgressDialog.isShowing()) {
	    		mProgressDialog.dismiss();
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();

    	// Cancels the latest task with interruption, then dismisses any dialog that is still
    	// showing.
    	if(mCreateUserTask != null) {
			mCreateUserTask.cancel(true);
		}
		updateRefreshStatusSyncFinish();
	}
	
	private class CreateUserTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Stays null if createUser returns null, which onPostExecute treats as an unknown error.
		 */
		private Response<User> loginResponse;

		@Override
		protected void onPreExecute() {
			updateRefreshStatusSyncStart();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
        	// Runs on a background thread using the credentials captured before execute.
        	loginResponse = TorlaVel.createUser(getActivity(), new UserCreation(mUsername, mPassword));
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			updateRefreshStatusSyncFinish();
			
	        if (loginResponse != null && loginResponse.isSuccessful()) {
	        	User user = loginResponse.body();
	        	Utils.INSTANCE.persistUser(mPrefs, user);
	    		
		    	int spi = Utils.INSTANCE.getSurveyProgramIdSelection(mPrefs);
		    	BaseUIUtils.INSTANCE.goSelectTrack(getActivity(), spi);
	    		
                BusProvider.getInstance().post(new ShowPlansEvent());
	        }
	        else {
		        if(loginResponse != null) {
	        		// Maps the status code: 400 gives the invalid message, 401 to 499 gives the
	        		// email-taken message, and anything else, such as 500, shows the raw HTTP
	        		// message on the password field.
	        		if(loginResponse.code() == 400){
                        mUsernameET.setError(getString(R.string.signup_invalid));
		        	} else if(loginResponse.code() > 400 && loginResponse.code() < 500){
                        mUsernameET.setError(getString(R.string.signup_email_taken));
	        		} else {
	        			String message = loginResponse.raw().message();
                        mPasswordET.setError("An error occurred: " + message);
	        		}
		        } else {
			        Toast.makeText(getActivity(), "An unknown error occurred", Toast.LENGTH_LONG).show();
		        }
	        }
		}
	}
}
