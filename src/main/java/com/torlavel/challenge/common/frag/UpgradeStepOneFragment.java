/*
 * Shows the first step of an upgrade prompt. It takes an optional basic plan and an optional
 * premium plan, passed as Gson JSON in its arguments, and restores them in onCreate. It binds
 * views in onCreateView and fills in prices, button labels and promo text in onActivityCreated,
 * once both the plans and the views exist. When flagged as a secondary offer, it posts a
 * viewed-secondary-offer event on the shared bus as soon as it is created. Orientation is locked
 * while the fragment is started and released in onStop.
 */
package com.torlavel.challenge.common.frag;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.Plan;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.DisplaySignOutDialog;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Utils;
import com.google.gson.Gson;

import java.util.HashMap;

public class UpgradeStepOneFragment extends Fragment {

	Button mConfirmBtn;

	Button mCancelBtn;

	TextView mBasicPriceTV;

	TextView mPremiumPriceTV;

	TextView mHeaderTV;

	TextView mSubHeader;

	TextView mUpsellNotesOne;

	TextView mUpsellNotesTwo;

	TextView mUpsellNotesThree;

	TextView mUpsellSubText;

	TextView mBasicDecTv;

	LinearLayout mContainer;

	TextView mLimitedTimeBanner;

	ScrollView mScrollView;

	Button mSignOutBtn;

	/**
	 * Argument keys. The two plan keys are written only when their plan was non-null in
	 * newInstance, so an absent key is how onCreate learns that a plan was not supplied.
	 */
	private static final String PREMIUM_PLAN_KEY = "premium_plan_key";
	private static final String BASIC_PLAN_KEY = "basic_plan_key";
	private static final String IS_UPSELL_KEY = "is_upsell_key";
	private static final String IS_SECONDARY_OFFER_KEY = "is_secondary_offer_key";

	User mUser;
	Plan mPremiumPlan;
	Plan mBasePlan;
	boolean mIsUpsell;
	boolean mIsSecondaryOffer;

	public UpgradeStepOneFragment() {}

	/**
	 * Plans are stored as JSON strings so the Bundle holds only strings and booleans. A null plan
	 * leaves its key out entirely, and the matching field stays null after onCreate.
	 */
	public static UpgradeStepOneFragment newInstance(Plan basicPlan, Plan premiumPlan, boolean isUpsell, boolean isSecondaryOffer) {
		UpgradeStepOneFragment frag = new UpgradeStepOneFragment();

		Bundle args = new Bundle();
		if (basicPlan != null) {
			args.putString(BASIC_PLAN_KEY, new Gson().toJson(basicPlan));
		}
		if (premiumPlan != null) {
			args.putString(PREMIUM_PLAN_KEY, new Gson().toJson(premiumPlan));
		}
		args.putBoolean(IS_UPSELL_KEY, isUpsell);
		args.putBoolean(IS_SECONDARY_OFFER_KEY, isSecondaryOffer);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user is read from Utils on every creation.
		mUser = Utils.INSTANCE.getUser(getContext());

		if (getArguments() != null) {
			// Checking for the key, rather than parsing whatever getString returns, leaves the
			// plan field null when no plan was passed. setCorrectUpsellText relies on that null to
			// hide the matching price.
			if (getArguments().keySet().contains(BASIC_PLAN_KEY)) {
				mBasePlan = new Gson().fromJson(getArguments().getString(BASIC_PLAN_KEY), Plan.class);
			}

			if (getArguments().keySet().contains(PREMIUM_PLAN_KEY)) {
				mPremiumPlan = new Gson().fromJson(getArguments().getString(PREMIUM_PLAN_KEY), Plan.class);
			}
			// The defaults (upsell true, secondary false) apply only when a key is missing.
			// newInstance always writes both keys.
			mIsUpsell = getArguments().getBoolean(IS_UPSELL_KEY, true);
			mIsSecondaryOffer = getArguments().getBoolean(IS_SECONDARY_OFFER_KEY, false);
		}

		// Sends the premium plan's name, id and price in cents as strings; a price of 1999 cents
		// is sent as "1999". This branch relies on a premium plan having been supplied.
		if (mIsSecondaryOffer) {
			HashMap<String, String> eventDetails = new HashMap<>();
			eventDetails.put("plan_name", mPremiumPlan.getName());
			eventDetails.put("plan_price_id", Integer.toString(mPremiumPlan.getId()));
			eventDetails.put("price", Integer.toString(mPremiumPlan.getCents()));
			BusProvider.getInstance()
					.post(new SendTorlavelEvent(new
							TorlaVelEvent(TorlaVelEvent.Type.VIEWED_SECONDARY_OFFER.getType(),
							eventDetails), null));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_upgrade_step_one, container, false);
		mHeaderTV = (TextView) view.findViewById(R.id.upsell_wall_header_tv);
		mScrollView = (ScrollView) view.findViewById(R.id.upsell_step_one_sv);
		mContainer = (LinearLayout) view.findViewById(R.id.upsell_step_one_wrapper);
		mConfirmBtn = (Button) view.findViewById(R.id.upsell_step_one_continue_btn);
		mCancelBtn = (Button) view.findViewById(R.id.upsell_step_one_no_thanks_btn);
		mBasicPriceTV = (TextView) view.findViewById(R.id.upsell_step_one_basic_price_tv);
		mPremiumPriceTV = (TextView) view.findViewById(R.id.upsell_step_one_premium_price_tv);
		mBasicDecTv = (TextView) view.findViewById(R.id.upsell_step_one_basic_tv);
		// The sign-out button only exists in some layouts
		if (getResources().getIdentifier("amazon_payment_sign_out_btn", "id", getActivity().getPackageName()) != 0) {
			mSignOutBtn = (Button) view.findViewById(R.id.amazon_payment_sign_out_btn);
		}
		mLimitedTimeBanner = (TextView) view.findViewById(R.id.limited_time_offer_banner);
		mSubHeader = (TextView) view.findViewById(R.id.upsell_step_one_subheader_tv);
		mUpsellNotesOne = (TextView) view.findViewById(R.id.upsell_step_one_body_one_tv);
		mUpsellNotesTwo = (TextView) view.findViewById(R.id.upsell_step_one_body_two_tv);
		mUpsellNotesThree = (TextView) view.findViewById(R.id.upsell_step_one_body_three_tv);
		mUpsellSubText = (TextView) view.findViewById(R.id.upsell_step_one_subtext);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A click only asks, through the bus, for a sign-out dialog; the dialog itself is shown by
		// whoever subscribes.
		if (mSignOutBtn != null) {
			mSignOutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BusProvider.getInstance().post(new DisplaySignOutDialog());
				}
			});
		}

		// This runs here because it needs both the plans restored in onCreate and the views bound
		// in onCreateView.
		setCorrectUpsellText();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Large tablets are held in sensor landscape and everything else in sensor portrait. The
		// lock is applied again on every start.
		if (getResources().getBoolean(R.bool.is_large_tablet) || TextUtils.equals("phone", "tv")) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	public void onStop() {
		// Resetting to unspecified before super.onStop keeps the hosting activity from staying
		// locked after this fragment leaves.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onStop();
	}

	/**
	 * Text is applied in layers, so order matters. First each price row is shown or hidden by plan
	 * presence, then the button labels are chosen by user state, and last the single-plan-group
	 * promo overrides both. The promo step can hide the cancel button and basic price and replace
	 * the confirm label, so it must run last.
	 */
	private void setCorrectUpsellText() {

		if (mBasePlan != null) {
			// The price reads "$" + dollars + "/" + period label. For example, a cost of 9.99 with
			// a label of "mo" reads "$9.99/mo".
			mBasicPriceTV.setText("$" + mBasePlan.getCostInDollars() + "/" + BaseUIUtils.INSTANCE.getPeriodLabelByPeriodicity(mBasePlan.getPeriodicity()));
			// The continue button is tied to the basic plan: without a basic plan, both it and the
			// basic price are hidden.
			mConfirmBtn.setVisibility(View.VISIBLE);
			mBasicPriceTV.setVisibility(View.VISIBLE);
		} else {
			mConfirmBtn.setVisibility(View.GONE);
			mBasicPriceTV.setVisibility(View.GONE);
		}

		if (mPremiumPlan != null) {
			mPremiumPriceTV.setText("$" + mPremiumPlan.getCostInDollars() + "/" + BaseUIUtils.INSTANCE.getPeriodLabelByPeriodicity(mPremiumPlan.getPeriodicity()));
			mPremiumPriceTV.setVisibility(View.VISIBLE);
		} else {
			mPremiumPriceTV.setVisibility(View.GONE);
		}

		// The user is read again from Utils here. A state equal to "never_subscribed", compared
		// without regard to case, gets the free-trial button labels.
		if (Utils.INSTANCE.getUser(getContext()).getState().equalsIgnoreCase("never_subscribed")) {
			mConfirmBtn.setText(getString(R.string.upsell_continue_button_free_trial_text));
			mCancelBtn.setText(getString(R.string.upsell_cancel_button_free_trial_text));
		} else {
			mConfirmBtn.setText(getString(R.string.upsell_continue_button_text));
			mCancelBtn.setText(getString(R.string.upsell_cancel_button_text));
		}

		// In a single plan group, the promo layout shows the limited-time banner, hides the cancel
		// button, subheader and basic price, and swaps in the promo header and notes.
		if (mBasePlan != null && mBasePlan.getSinglePlanGroup()) {
			mCancelBtn.setVisibility(View.GONE);
			mBasicPriceTV.setVisibility(View.GONE);
			mConfirmBtn.setText(getString(R.string.upsell_continue_button_no_trial_text));
			mLimitedTimeBanner.setVisibility(View.VISIBLE);
			mSubHeader.setVisibility(View.GONE);
			mHeaderTV.setText(getString(R.string.upsell_header_promo));
			mUpsellNotesOne.setText(getString(R.string.upsell_notes_one_promo));
			mUpsellNotesTwo.setText(getString(R.string.upsell_notes_two_promo));
			mUpsellNotesThree.setText(getString(R.string.upsell_notes_three_promo));
			// The subtext is shown only when the promo header string contains an asterisk, and is
			// hidden otherwise.
			if (mHeaderTV.getText().toString().contains("*")) {
				mUpsellSubText.setText(getString(R.string.upsell_subtext));
				mUpsellSubText.setVisibility(View.VISIBLE);
			} else {
				mUpsellSubText.setVisibility(View.GONE);
			}
		}

	}
}
