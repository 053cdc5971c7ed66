package com.torlavel.challenge.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.amazon.device.iap.PurchasingService;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.frag.AmazonCredentialsFragment;
import com.torlavel.challenge.common.frag.ExistingReceiptFragment;
import com.torlavel.challenge.common.frag.ExistingUserFragment;
import com.torlavel.challenge.common.frag.PaymentVerificationErrorFragment;
import com.torlavel.challenge.common.frag.PlansFragment;
import com.torlavel.challenge.common.frag.SignUpFragment;
import com.torlavel.challenge.common.frag.SignupWebsiteFragment;
import com.torlavel.challenge.common.model.SubscriptionStatus;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.AmazonPurchaseCompleteEvent;
import com.torlavel.challenge.common.otto.AmazonPurchaseUpdateCompleteEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.ShowPlansEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.utils.UIUtils;
import com.squareup.otto.Subscribe;

import retrofit2.Response;

/**
 * Sign-up through Amazon in-app purchase. The steps: the sign-up prompt, account creation, the
 * plan, the Amazon purchase, and its verification with the server, which then gives the account
 * its subscription. The step screens' buttons call onClickHandler through android:onClick.
 *
 * TorlaVelPurchaseListener answers Amazon's PurchasingService on the bus: the purchase result
 * (AmazonPurchaseCompleteEvent) and the Amazon account's receipts (AmazonPurchaseUpdateCompleteEvent,
 * asked for on every start through getUserData). A purchase is stored until the server has
 * verified it, so one that failed to verify is replayed when Amazon reports its receipt again.
 */
public class AmazonSignUpActivity extends AppCompatActivity {

    private static final String TAG = AmazonSignUpActivity.class.getSimpleName();

    private TorlaVelPurchaseListener mPurchaseListener;
    private VerifyPurchaseTask mVerifyPurchaseTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amazon_sign_up);

        // The activity subscribes before the listener is registered, so the listener's producer
        // has nothing old to hand over.
        BusProvider.getInstance().register(this);

        mPurchaseListener = new TorlaVelPurchaseListener(getApplicationContext());
        BusProvider.getInstance().register(mPurchaseListener);
        PurchasingService.registerListener(getApplicationContext(), mPurchaseListener);

        if (savedInstanceState == null) {
            showFragment(new SignUpFragment());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener asks for the account's receipts once the user id is known.
        PurchasingService.getUserData();
    }

    @Override
    protected void onDestroy() {
        if (mVerifyPurchaseTask != null) {
            mVerifyPurchaseTask.cancel(true);
        }
        BusProvider.getInstance().unregister(mPurchaseListener);
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    public void onClickHandler(View v) {
        switch (v.getId()) {
            case R.id.signup_activate_btn:
                // A signed-in user already has an account and goes on to the plans.
                if (Utils.INSTANCE.getUser(this) == null) {
                    showFragment(new AmazonCredentialsFragment());
                } else {
                    showPlans(new ShowPlansEvent());
                }
                break;
            case R.id.signup_nothanks_btn:
                showFragment(new SignupWebsiteFragment());
                break;
            case R.id.signup_plan_month_btn:
                PurchasingService.purchase(getString(R.string.parent_subscription_sku));
                break;
            case R.id.signup_existing_continue_btn:
                BaseUIUtils.INSTANCE.goHomeTop(this);
                finish();
                break;
            case R.id.signup_existing_iapreceipt_continue_btn:
                UIUtils.goSignInTop(this);
                finish();
                break;
        }
    }

    /**
     * Posted once the account exists (AmazonCredentialsFragment). A user who already subscribes
     * is told so; anyone else chooses the plan.
     */
    @Subscribe
    public void showPlans(ShowPlansEvent event) {
        User user = Utils.INSTANCE.getUser(this);
        if (user != null && user.isActiveSubscriber()) {
            showFragment(new ExistingUserFragment());
        } else {
            showFragment(new PlansFragment());
        }
    }

    /**
     * A failed or cancelled purchase leaves the plans on screen. A completed one is stored, then
     * verified with the server.
     */
    @Subscribe
    public void purchaseComplete(AmazonPurchaseCompleteEvent event) {
        if (!event.isSuccess()) {
            Log.e(TAG, "purchase failed: " + event.getErrorMessage());
            return;
        }
        Utils.INSTANCE.saveAmazonPurchaseInfo(this, event);
        verifyPurchase(event, false);
    }

    /**
     * An active receipt on the Amazon account is either a purchase this device stored but could
     * not verify, which is replayed, or one that already belongs to an account, which the user
     * signs in to.
     */
    @Subscribe
    public void purchaseUpdateComplete(AmazonPurchaseUpdateCompleteEvent event) {
        if (!event.isSuccess()) {
            return;
        }
        AmazonPurchaseCompleteEvent storedPurchase = Utils.INSTANCE.getAmazonPurchaseInfo(this);
        if (storedPurchase != null && Utils.INSTANCE.getUser(this) != null) {
            verifyPurchase(storedPurchase, true);
        } else if (storedPurchase == null) {
            showFragment(new ExistingReceiptFragment());
        }
    }

    private void verifyPurchase(AmazonPurchaseCompleteEvent purchase, boolean replay) {
        User user = Utils.INSTANCE.getUser(this);
        if (user == null || purchase.getPurchaseToken() == null || purchase.getUserId() == null) {
            showFragment(new PaymentVerificationErrorFragment());
            return;
        }
        if (mVerifyPurchaseTask != null) {
            mVerifyPurchaseTask.cancel(true);
        }
        mVerifyPurchaseTask = new VerifyPurchaseTask(purchase.getPurchaseToken(), Integer.toString(user.getId()),
                purchase.getUserId(), replay);
        mVerifyPurchaseTask.execute();
    }

    private void showFragment(Fragment fragment) {
        android.app.Fragment platformFragment = getFragmentManager().findFragmentById(R.id.amazon_sign_up_container);
        if (platformFragment != null) {
            getFragmentManager().beginTransaction().remove(platformFragment).commitAllowingStateLoss();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.amazon_sign_up_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * PlansFragment and ExistingUserFragment are framework fragments, so they go through the
     * framework manager, and a support fragment in the container is taken out first.
     */
    private void showFragment(android.app.Fragment fragment) {
        Fragment supportFragment = getSupportFragmentManager().findFragmentById(R.id.amazon_sign_up_container);
        if (supportFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(supportFragment).commitAllowingStateLoss();
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.amazon_sign_up_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * PUT /api/v1/subscriptions with the Amazon receipt. A verified purchase updates the stored
     * user, is forgotten, and goes Home; any other answer shows the verification error and keeps
     * the purchase for a replay.
     */
    private class VerifyPurchaseTask extends AsyncTask<Void, Void, Response<SubscriptionStatus>> {
        private final String mReceiptId;
        private final String mUserId;
        private final String mAmazonUserId;
        private final boolean mReplay;

        VerifyPurchaseTask(String receiptId, String userId, String amazonUserId, boolean replay) {
            mReceiptId = receiptId;
            mUserId = userId;
            mAmazonUserId = amazonUserId;
            mReplay = replay;
        }

        @Override
        protected Response<SubscriptionStatus> doInBackground(Void... params) {
            if (mReplay) {
                return TorlaVel.replayAmazonPurchase(getApplicationContext(), mReceiptId, mUserId, mAmazonUserId);
            }
            return TorlaVel.verifiyAmazonPurchase(getApplicationContext(), mReceiptId, mUserId, mAmazonUserId);
        }

        @Override
        protected void onPostExecute(Response<SubscriptionStatus> response) {
            if (response != null && response.isSuccessful() && response.body() != null) {
                Utils.INSTANCE.updateUser(PreferenceManager.getDefaultSharedPreferences(AmazonSignUpActivity.this), response.body());
                Utils.INSTANCE.clearAmazonPurchaseInfo(AmazonSignUpActivity.this);
                BaseUIUtils.INSTANCE.goHomeTop(AmazonSignUpActivity.this);
                finish();
            } else {
                showFragment(new PaymentVerificationErrorFragment());
            }
        }
    }
}
