/*
 * Runs a one- or two-step subscription upgrade flow inside a single fragment container, and shows
 * a wall fragment instead when the user's subscription is not managed by "web", the upsell is
 * unavailable, or plan data is missing. onCreate picks the first fragment and starts one
 * asynchronous subscription-status request. The continue button either moves to the confirmation
 * step or, if that request is still pending, sets mStepOneContinue and shows a spinner so the
 * request's callback can finish the navigation. Base and premium plans come from default shared
 * preferences, while the confirmation step derives the upsell plan from the active subscription's
 * plan. Confirming sends an upgrade request, updates the stored user, posts bus events and closes.
 */
package com.torlavel.challenge.common;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.transition.ChangeImageTransform;
import android.transition.Slide;
import android.util.Log;
import android.view.View;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.frag.UpgradeStepOneFragment;
import com.torlavel.challenge.common.frag.UpgradeStepTwoFragment;
import com.torlavel.challenge.common.frag.UpsellWallFragment;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.Plan;
import com.torlavel.challenge.common.model.SubscriptionStatus;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpsellActivity extends AppCompatActivity {
	ProgressDialog mBarProgressDialog;

	/**
	 * Each tag equals the fragment's simple class name, the same tag showFragment assigns, so
	 * getFragment can find an already-added fragment instead of building a new one.
	 */
	private final String UPSELL_WALL_TAG = UpsellWallFragment.class.getSimpleName();
	private final String UPGRADE_STEP_ONE_TAG = UpgradeStepOneFragment.class.getSimpleName();
	private final String UPGRADE_STEP_TWO_TAG = UpgradeStepTwoFragment.class.getSimpleName();

	private FragmentManager mFragmentManager;

	private User mUser;

	/**
	 * While true, onClickHandler ignores every click.
	 */
	private boolean mUILocked = false;

	/**
	 * mBasePlan and mPremiumPlan are filled in getUpsellFragment, and mUpsellPlan in
	 * getUpsellStepTwoFragment; mUpsellPlan's id is what the confirm button sends.
	 */
	private Plan mBasePlan;
	private Plan mPremiumPlan;
	private Plan mUpsellPlan;

	private ArrayList<Plan> mPotentialPlans;
	private SubscriptionStatus mCurrentSubscriptionInfo;

	/**
	 * Counts finished plan calls, whether they succeeded or failed. Step two is only reached from
	 * a callback once this equals 1.
	 */
	private int mProductCallsComplete = 0;
	private int mProductCallsSuccessful = 0;

	/**
	 * The subscription callbacks navigate only when this is set, so a response that arrives before
	 * any click leaves the screen unchanged.
	 */
	private boolean mStepOneContinue = false;
    /**
     * Stays false when the extra is absent; passed to step one and decides whether the
     * secondary-offer event is posted after a successful upgrade.
     */
    boolean mIsSecondaryOffer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_upsell);

		// Must be loaded before setCorrectUpsellFlow, which reads managedBy from it.
		mUser = Utils.INSTANCE.getUser(this);

        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("key_is_secondary_offer")) {
        mIsSecondaryOffer = getIntent().getExtras().getBoolean("key_is_secondary_offer");
        }

		setCorrectUpsellFlow();

		// This is the only call that increments mProductCallsComplete, so isPlanCallsFinished
		// turns true as soon as this request succeeds or fails.
		TorlaVel.getUserSubscriptionInfo(getApplicationContext(), new Callback<SubscriptionStatus>() {
					@Override
					public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
						incrementProductCallsComplete();
						if (response.isSuccessful()) {
							incrementProductCallsSuccessful();
							mCurrentSubscriptionInfo = response.body();
						}

						// A response with a non-2xx status still counts as finished;
						// mCurrentSubscriptionInfo then stays null, isPlanDataLoaded is false and
						// the wall is shown.
						if (mStepOneContinue && isPlanCallsFinished()) {

							if (isPlanDataLoaded()) {
								// Added to the back stack so back returns to step one rather than
								// leaving the activity.
								showFragment(getUpsellStepTwoFragment(), true);
							} else {
								showFragment(getRoadblockFragment(), false);
							}

							if (mBarProgressDialog != null && mBarProgressDialog.isShowing()) { 
								Log.e(UpsellActivity.class.getSimpleName(), "dismiss get info success");
								mBarProgressDialog.dismiss();
							}
						}
					}

					@Override
					public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
						incrementProductCallsComplete();

						if (mStepOneContinue && isPlanCallsFinished()) {
							showFragment(getRoadblockFragment(), false);

							if (mBarProgressDialog != null && mBarProgressDialog.isShowing()) { 
								Log.e(UpsellActivity.class.getSimpleName(), "dismiss get info fail");
								mBarProgressDialog.dismiss();
							}
						}
						Log.e(UpsellActivity.class.getSimpleName(), "onResponse: failure" + t.getMessage());
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the spinner from outliving the activity's visible window.
		if (mBarProgressDialog != null && mBarProgressDialog.isShowing()) {
			mBarProgressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Dispatches on the clicked view's id; any unlisted id does nothing.
	 */
	public void onClickHandler(View v) {
		if (!mUILocked) {
			switch (v.getId()) {

				case R.id.upsell_step_one_continue_btn:
					// If the plans or the subscription are missing, the wall is shown once the
					// subscription call has finished; before that the click only raises the flag
					// and shows a spinner, and the subscription callback finishes navigation.
					if (isPlanDataLoaded()) {
						showFragment(getUpsellStepTwoFragment(), true);
					} else if (isPlanCallsFinished()) {
						showFragment(getRoadblockFragment(), false);
					} else {
						mStepOneContinue = true;
						mBarProgressDialog = new ProgressDialog(this);
						mBarProgressDialog.setMessage("Loading...");
						mBarProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mBarProgressDialog.show();
					}

					break;

				case R.id.upsell_step_one_no_thanks_btn:
				case R.id.upsell_step_two_cancel_btn:
					closeActivity();
					break;

				// mUpsellPlan must already be set, which happens when step two is built by
				// getUpsellStepTwoFragment.
				case R.id.upsell_step_two_confirm_btn:
					mBarProgressDialog = new ProgressDialog(this);
					mBarProgressDialog.setMessage("Upgrading...");
					mBarProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mBarProgressDialog.show();
					((TorlaVelChallenge) getApplication()).getCountingIdlingResource().increment();
					TorlaVel.upgradeSubscription(getApplicationContext(), mUpsellPlan.getId(), new Callback<SubscriptionStatus>() {
						@Override
						public void onResponse(Call<SubscriptionStatus> call, Response<SubscriptionStatus> response) {
							if (response.isSuccessful()) {
								Utils.INSTANCE.updateUser(PreferenceManager.getDefaultSharedPreferences(UpsellActivity.this), response.body());
								BusProvider.getInstance().post(new AnalyticsEvent("Upsell Taken", AnalyticsEvent.Type.EVENT));

								// The event properties come from mPremiumPlan, the
								// preference-based plan, not from mUpsellPlan, which was actually
								// sent.
								if (mIsSecondaryOffer) {
									final HashMap<String, String> eventProps = new HashMap<>();
									eventProps.put("plan_name", mPremiumPlan.getName());
									eventProps.put("plan_price_id", Integer.toString(mPremiumPlan.getId()));
									eventProps.put("price", Integer.toString(mPremiumPlan.getCents()));
									BusProvider.getInstance().post(new SendTorlavelEvent(new TorlaVelEvent(TorlaVelEvent.Type.TOOK_SECONDARY_OFFER.getType(), eventProps), null));
								}

							}
							((TorlaVelChallenge) getApplication()).getCountingIdlingResource().decrement();
							// Also reached on a non-2xx response, in which case the activity
							// closes without updating the stored user.
							closeActivity();
						}

						@Override
						public void onFailure(Call<SubscriptionStatus> call, Throwable t) {
							((TorlaVelChallenge) getApplication()).getCountingIdlingResource().decrement();
							Log.e(UpsellActivity.class.getSimpleName(), "Upgrade Call Failed");
						}
					});

					break;

			}
		}
	}

	private void closeActivity() {
		// When this activity is the root of its task, goHomeJustPurchased is called instead of
		// finish.
		if (isTaskRoot()) {
			BaseUIUtils.INSTANCE.goHomeJustPurchased(getBaseContext());
		} else {
			finish();
		}
	}

	private void setCorrectUpsellFlow() {
		// A user without a managed subscription has none; a switch on a null String would throw.
		String managedBy = mUser.getManagedBy() == null ? "" : mUser.getManagedBy();

		Fragment firstStepFragment;

		// Only web-managed subscriptions get the upsell; everyone else sees the wall
		switch (managedBy) {
			case "web":
				firstStepFragment = getUpsellFragment();
				break;
			default:
				firstStepFragment = getRoadblockFragment();
				break;
		}

		// Not added to the back stack, so back from the first screen leaves the activity.
		showFragment(firstStepFragment, false);

	}

	private Fragment getRoadblockFragment() {
		Fragment roadblockFragment = getFragment(UPSELL_WALL_TAG);
		// An existing wall fragment is reused; otherwise a new one is created.
		return roadblockFragment == null ? UpsellWallFragment.newInstance() : roadblockFragment;
	}

	private Fragment getUpsellFragment() {
		Fragment upsellFragment;
		// Without the best-of upsell, the web-managed user also gets the wall.
		if (Utils.INSTANCE.hasBestOfUpsell(getApplicationContext())) {
			upsellFragment = getFragment( UPGRADE_STEP_ONE_TAG);

			// Plans are only read when a new step-one fragment is created, so a reused fragment
			// leaves mBasePlan and mPremiumPlan null.
			if (upsellFragment == null) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				mBasePlan = Utils.INSTANCE.getBasePlan(prefs);
				// The premium plan is derived from the base plan.
				mPremiumPlan = Utils.INSTANCE.getUpsellPlan(prefs, mBasePlan);

				upsellFragment = UpgradeStepOneFragment.newInstance(mBasePlan, mPremiumPlan, true, mIsSecondaryOffer);
			}
		} else {
			upsellFragment = getRoadblockFragment();
		}

		return upsellFragment;
	}

	/**
	 * Requires mCurrentSubscriptionInfo and its active subscription; callers reach it only after
	 * isPlanDataLoaded is true. mUpsellPlan is recomputed even when an existing fragment is
	 * reused.
	 */
	private UpgradeStepTwoFragment getUpsellStepTwoFragment() {
		UpgradeStepTwoFragment confirmFragment = (UpgradeStepTwoFragment) getFragment(UPGRADE_STEP_TWO_TAG);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mUpsellPlan = Utils.INSTANCE.getUpsellPlan(prefs, mCurrentSubscriptionInfo.getActiveSubscription().getPlan());

		return confirmFragment == null ? UpgradeStepTwoFragment.newInstance(mCurrentSubscriptionInfo.getActiveSubscription().getPlan(), mUpsellPlan, true)
													 : confirmFragment;
	}

	private Fragment getFragment(String tag) {
		// Lazily caches the support fragment manager; showFragment does the same, so either may
		// run first.
		if (mFragmentManager == null){
			mFragmentManager = getSupportFragmentManager();
		}
		return mFragmentManager.findFragmentByTag(tag);
	}

	private void showFragment(Fragment newFragment, boolean addToBackstack) {
		if (newFragment == null) {
			Log.e(UpsellActivity.class.getSimpleName(), "showFragment: fragment is null");
			return;
		}

		if (mFragmentManager == null) {
			mFragmentManager = getSupportFragmentManager();
		}

		final FragmentTransaction transaction = mFragmentManager.beginTransaction();

		// Slide and ChangeImageTransform and these fragment setters need API 21, so older devices
		// switch without transitions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			newFragment.setEnterTransition(new Slide());
			newFragment.setExitTransition(new Slide());

			newFragment.setSharedElementEnterTransition(new ChangeImageTransform());
			newFragment.setSharedElementReturnTransition(new ChangeImageTransform());

		}

		// Replacing removes whatever the container held, so only one step is attached at a time.
		transaction.replace(R.id.upsell_container, newFragment, newFragment.getClass().getSimpleName());
		if (addToBackstack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	private boolean isPlanDataLoaded() {
		// All three must be present; for example, plans read from preferences but a failed
		// subscription call still yields false.
		return null != mBasePlan && null != mPremiumPlan && null != mCurrentSubscriptionInfo;
	}

	private boolean isPlanCallsFinished() {
		// Exactly 1 because one request is counted; after it completes once, the count goes from 0
		// to 1 and this is true.
		return mProductCallsComplete == 1;
	}

	private synchronized void incrementProductCallsComplete() {
		mProductCallsComplete++;
	}

	private synchronized void incrementProductCallsSuccessful() {
		mProductCallsSuccessful++;
	}
}
