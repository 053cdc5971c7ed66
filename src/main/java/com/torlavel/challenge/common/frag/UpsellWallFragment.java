/*
 * Shows a static upsell screen. It binds a few text views, picks the experience line by whether
 * the stored user is in a trial, sets the header from a string resource, and adjusts the
 * container's padding and gravity for orientation and tablet size. configureView runs in onStart
 * and again on each configuration change, so the layout is reapplied after a rotation the activity
 * handles itself.
 */
package com.torlavel.challenge.common.frag;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Utils;

public class UpsellWallFragment extends Fragment {

	TextView mExperienceTV;

	TextView mHeaderTV;

	TextView mInfoTV;

	LinearLayout mContainer;

	public UpsellWallFragment() {}

	/**
	 * Takes no arguments; all content comes from resources and the stored user.
	 */
	public static UpsellWallFragment newInstance() {
		UpsellWallFragment frag = new UpsellWallFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frgment_upsell_wall, container, false);
		mExperienceTV = (TextView) view.findViewById(R.id.upsell_wall_full_experience_tv);
		mHeaderTV = (TextView) view.findViewById(R.id.upsell_wall_header_tv);
		mInfoTV = (TextView) view.findViewById(R.id.upsell_wall_info_tv);
		mContainer = (LinearLayout) view.findViewById(R.id.upsell_wall_container);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The user is read at activity creation. A user in a trial gets the longer free-trial
		// line.
		if (Utils.INSTANCE.getUser(getContext()).isInTrial()) {
			mExperienceTV.setText("Try the FULL Daily Burn experience, FREE during your 30-day trial!");
		} else {
			mExperienceTV.setText("Try the FULL Daily Burn experience!");
		}

		setCorrectUpsellText();
	}

	@Override
	public void onStart() {
		super.onStart();
		configureView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configureView();
	}

	private void setCorrectUpsellText() {

		mHeaderTV.setText(getString(R.string.upsell_header));
	}

	/**
	 * In landscape or on a tablet, the container has no padding and is left-aligned. On a portrait
	 * phone, it gets dp90 of top padding and is centred. The cast requires mContainer's parent to
	 * be a FrameLayout.
	 */
	private void configureView() {
		FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) mContainer.getLayoutParams();

		if (BaseUIUtils.INSTANCE.isLandscape(getContext()) || getResources().getBoolean(R.bool.is_tablet)) {
			mContainer.setPadding(0, 0, 0, 0);
			mContainer.setGravity(Gravity.LEFT);
			mInfoTV.setGravity(Gravity.LEFT);
		} else {
			mContainer.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dp90), 0, 0);
			mContainer.setGravity(Gravity.CENTER);
			mInfoTV.setGravity(Gravity.CENTER);
		}

		// Setting the layout params again requests a fresh layout pass after the padding and
		// gravity changes.
		mContainer.setLayoutParams(containerParams);
	}
}
