/*
 * Shows the confirmation step of a plan change. It is given two plans as Gson JSON plus an upsell
 * flag. onCreate restores them, onCreateView binds views, onActivityCreated loads the user, and
 * onStart locks orientation and then fills the header, body, disclaimer and buttons. The wording
 * branches three ways: upsell shows the price difference between the two plans, a never-subscribed
 * user gets trial wording, and other users get plain price wording. Outside upsell, a null upgrade
 * plan switches the wording to the current plan. All text is filled again on every start.
 */
package com.torlavel.challenge.common.frag;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.Plan;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Utils;
import com.google.gson.Gson;

public class UpgradeStepTwoFragment extends Fragment {

	TextView mHeaderTV;

	TextView mBodyTV;

	TextView mDisclaimerTV;

	Button mConfirmBtn;

	Button mCancelBtn;

	ImageView mTopIV;

	/**
	 * CURRENT_PLAN stores the premiumPlan parameter and UPGRADE_PLAN stores upgradePlan. onCreate
	 * reads them back into mCurrPlan and mPremiumPlan respectively.
	 */
	private static final String CURRENT_PLAN = "current_plan";
	private static final String UPGRADE_PLAN = "upgrade_plan";
	private static final String IS_UPSELL_KEY = "is_upsell_key";

	User mUser;
	Plan mPremiumPlan;
	Plan mCurrPlan;
	boolean mIsUpsell;

	public UpgradeStepTwoFragment() {}

	/**
	 * Both plans are serialized unconditionally. Gson writes a null plan as the JSON literal null,
	 * and fromJson turns that back into null, so a missing plan still ends up as a null field.
	 */
	public static UpgradeStepTwoFragment newInstance(Plan premiumPlan, Plan upgradePlan, boolean isUpsell) {
		UpgradeStepTwoFragment frag = new UpgradeStepTwoFragment();

		Bundle args = new Bundle();
		Gson gson = new Gson();
		args.putString(CURRENT_PLAN, gson.toJson(premiumPlan));
		args.putString(UPGRADE_PLAN, gson.toJson(upgradePlan));
		args.putBoolean(IS_UPSELL_KEY, isUpsell);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			Gson gson = new Gson();
			mCurrPlan = gson.fromJson(args.getString(CURRENT_PLAN), Plan.class);
			mPremiumPlan = gson.fromJson(args.getString(UPGRADE_PLAN), Plan.class);
			// The default of true applies only if the key is absent; newInstance always writes it.
			mIsUpsell = getArguments().getBoolean(IS_UPSELL_KEY, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_upgrade_step_two, container, false);
		mHeaderTV = (TextView) view.findViewById(R.id.upsell_step_two_wall_header_tv);
		mBodyTV = (TextView) view.findViewById(R.id.upsell_step_two_body_tv);
		mDisclaimerTV = (TextView) view.findViewById(R.id.upsell_step_two_disclaimer_tv);
		mConfirmBtn = (Button) view.findViewById(R.id.upsell_step_two_confirm_btn);
		mCancelBtn = (Button) view.findViewById(R.id.upsell_step_two_cancel_btn);
		mTopIV = (ImageView) view.findViewById(R.id.upsell_step_two_top_iv);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mUser must be loaded here, before onStart, because setBody, setDisclaimer and setButtons
		// all read it.
		mUser = Utils.INSTANCE.getUser(getContext());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Large tablets are held in sensor landscape and everything else in sensor portrait.
		if (getResources().getBoolean(R.bool.is_large_tablet) || TextUtils.equals("phone", "tv")) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// Text is rebuilt each time the fragment starts, using the plans from onCreate and the
		// user from onActivityCreated.
		setCorrectText();
	}

	@Override
	public void onStop() {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onStop();
	}

	/**
	 * Each step writes only its own views, so these four calls do not depend on one another's
	 * results.
	 */
	private void setCorrectText() {

		setHeader();
		setBody();
		setDisclaimer();
		setButtons();

	}

	/**
	 * The upsell flag takes priority over plan presence. Otherwise, a non-null upgrade plan
	 * selects the premium header and a null one selects the basic header.
	 */
	private void setHeader() {
		if (mIsUpsell) {
			mHeaderTV.setText("Confirm Premium Plan");
		} else if (mPremiumPlan != null) {
			mHeaderTV.setText(getString(R.string.plan_confirmation_premium_header));
		} else {
			mHeaderTV.setText(getString(R.string.plan_confirmation_basic_header));
		}
	}

	private void setBody() {
		if (mIsUpsell) {
			// The cents are subtracted as ints and then divided by 100.0. For example, 1999 - 999
			// = 1000 cents gives 10.0. The upsell path needs both plans to be non-null.
			double mPriceDifference = (mPremiumPlan.getCents() - mCurrPlan.getCents()) / 100.0;
			// Users in a trial get the trial wording. The other string also takes the periodicity
			// with every "ly" removed, so "monthly" becomes "month".
			if (mUser.isInTrial()) {
				mBodyTV.setText(
						getString(R.string.upsell_confirmation_body_in_trial,
								mPriceDifference, mPremiumPlan.getPeriodicity()
						)
				);
			} else {
				mBodyTV.setText(
						getString(R.string.upsell_confirmation_body,
								mPriceDifference, mPremiumPlan.getPeriodicity(),
								mPremiumPlan.getPeriodicity().replace("ly", "")
						)
				);
			}
		} else if (mUser.getState().equalsIgnoreCase("never_subscribed")) {
			if (mPremiumPlan != null) {
				// A trial duration of 0 selects the no-trial wording. replace strips every "s", so
				// "months" becomes "month".
				if (mPremiumPlan.getTrialDuration() == 0) {
					mBodyTV.setText(
							getString(R.string.plan_confirmation_premium_body_no_trial,
									mPremiumPlan.getCostInDollars(), mPremiumPlan.getPeriodicity().replace("s", "")
							)
					);
				} else {
					mBodyTV.setText(
							getString(R.string.plan_confirmation_premium_body_in_trial,
									mPremiumPlan.getCostInDollars(), mPremiumPlan.getPeriodicity(),
									mPremiumPlan.getTrialDuration(), mPremiumPlan.getTrialDurationPeriod().replace("s", "")
							)
					);
				}
			} else {
				// With no upgrade plan, the current plan's trial wording is used without checking
				// its trial duration.
				mBodyTV.setText(
						getString(R.string.plan_confirmation_basic_body_in_trial,
								mCurrPlan.getCostInDollars(), mCurrPlan.getPeriodicity(),
								mCurrPlan.getTrialDuration(), mCurrPlan.getTrialDurationPeriod().replace("s", "")
						)
				);
			}
		} else {
			// Users who are neither in the upsell path nor never-subscribed get plain price and
			// period text, with no trial mention.
			if (mPremiumPlan != null) {
				mBodyTV.setText(
						getString(R.string.plan_confirmation_premium_body,
								mPremiumPlan.getCostInDollars(), mPremiumPlan.getPeriodicity()
						)
				);
			} else {
				mBodyTV.setText(
						getString(R.string.plan_confirmation_basic_body,
								mCurrPlan.getCostInDollars(), mCurrPlan.getPeriodicity()
						)
				);
			}
		}
	}

	/**
	 * Labels are set only outside upsell; on the upsell path the buttons keep whatever text the
	 * layout gives them. A never-subscribed user gets "Confirm Free Trial" unless the upgrade
	 * plan's trial duration is 0, which matches the body text chosen in setBody.
	 */
	private void setButtons() {
		if (!mIsUpsell) {
			mCancelBtn.setText("Cancel");
			if (mUser.getState().equalsIgnoreCase("never_subscribed")) {
				if (mPremiumPlan != null) {
					if (mPremiumPlan.getTrialDuration() == 0) {
						mConfirmBtn.setText("Confirm Plan");
					} else {
						mConfirmBtn.setText("Confirm Free Trial");
					}
				} else {
					mConfirmBtn.setText("Confirm Free Trial");
				}
			} else {
				mConfirmBtn.setText("Confirm Plan");
			}
		}
	}

	/**
	 * This follows the same three-way branching as setBody. Every branch passes its string through
	 * getClickableDisclaimer before setting it.
	 */
	private void setDisclaimer() {

		if (mIsUpsell) {
			double mPriceDifference = (mPremiumPlan.getCents() - mCurrPlan.getCents()) / 100.0;
			String disclaimerString;
			if (mUser.isInTrial()) {
				disclaimerString = getString(R.string.upsell_disclaimer_in_trial,
						mPriceDifference, mPremiumPlan.getPeriodicity().replace("ly", "")
				);
			} else {
				disclaimerString = getString(R.string.upsell_disclaimer,
						mPriceDifference, mPremiumPlan.getPeriodicity().replace("ly", "")
				);
			}


			mDisclaimerTV.setText(BaseUIUtils.INSTANCE.getClickableDisclaimer(getActivity(), disclaimerString));
			// LinkMovementMethod lets link spans in the text receive taps. It is set only in this
			// upsell branch.
			mDisclaimerTV.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (mUser.getState().equalsIgnoreCase("never_subscribed")) {
			if (mPremiumPlan != null) {
				String disclaimerString;
				if (mPremiumPlan.getTrialDuration() == 0) {
					disclaimerString = getString(R.string.plan_confirmation_disclaimer,
							mPremiumPlan.getCostInDollars(), mPremiumPlan.getPeriodicity().replace("ly", "")
					);
				} else {
					disclaimerString = getString(R.string.plan_confirmation_disclaimer_in_trial,
							mPremiumPlan.getCostInDollars(), mPremiumPlan.getPeriodicity().replace("ly", ""),
							mPremiumPlan.getTrialDuration(), mPremiumPlan.getTrialDurationPeriod().replace("s", "")
					);
				}

				mDisclaimerTV.setText(BaseUIUtils.INSTANCE.getClickableDisclaimer(getActivity(), disclaimerString));
			} else {
				// With no upgrade plan, the trial disclaimer is always built from the current
				// plan.
				String disclaimerString;
				disclaimerString = getString(R.string.plan_confirmation_disclaimer_in_trial,
						mCurrPlan.getCostInDollars(), mCurrPlan.getPeriodicity().replace("ly", ""),
						mCurrPlan.getTrialDuration(), mCurrPlan.getTrialDurationPeriod().replace("s", "")
				);
				mDisclaimerTV.setText(BaseUIUtils.INSTANCE.getClickableDisclaimer(getActivity(), disclaimerString));
			}

		} else {
			// For existing subscribers, the disclaimer gives the price and period with "ly"
			// removed, so "yearly" becomes "year".
			if (mPremiumPlan != null) {
				String disclaimerString = getString(R.string.plan_confirmation_disclaimer,
						mPremiumPlan.getCostInDollars(), mPremiumPlan.getPeriodicity().replace("ly", "")
				);
				mDisclaimerTV.setText(BaseUIUtils.INSTANCE.getClickableDisclaimer(getActivity(), disclaimerString));
			} else {
				String disclaimerString = getString(R.string.plan_confirmation_disclaimer,
						mCurrPlan.getCostInDollars(), mCurrPlan.getPeriodicity().replace("ly", "")
				);
				mDisclaimerTV.setText(BaseUIUtils.INSTANCE.getClickableDisclaimer(getActivity(), disclaimerString));
			}

		}
	}


}
