/*
 * Shows a premium-content screen whose header, body text and upgrade button depend on the user's
 * entitlements. Taps on the button and three images lead to upsell, the library, programs or a
 * best-of screen. The user is reloaded in every onResume before configureView runs, so the texts
 * reflect entitlement changes made elsewhere, for example after returning from the upsell.
 * Navigation inside the home screen is requested by posting HomeDisplayViewEvent on the event bus.
 */
package com.torlavel.challenge.phone.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.HomeDisplayViewEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.utils.UIUtils;

public class PremiumFragment extends Fragment implements View.OnClickListener {

    private TextView mHeaderTv, mBodyTv;
    private Button mUpgradeBtn;

    /**
     * Loaded in onResume; when no user is found, configureView takes the premium branch, while
     * onClick sends early-access taps to upsell.
     */
    private User mUSer;

    public static PremiumFragment newInstance() {
        return new PremiumFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_premium, container, false);

        // Kept as a field because configureView shows or hides it on every resume.
        mUpgradeBtn = (Button) v.findViewById(R.id.premium_frag_upgrade_btn);
        mUpgradeBtn.setOnClickListener(this);

        v.findViewById(R.id.premium_frag_library_iv).setOnClickListener(this);
        v.findViewById(R.id.premium_frag_best_of_365_iv).setOnClickListener(this);
        v.findViewById(R.id.premium_frag_earl_access_iv).setOnClickListener(this);

        mHeaderTv = (TextView) v.findViewById(R.id.premium_frag_header_tv);
        mBodyTv = (TextView) v.findViewById(R.id.premium_frag_body_tv);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        mUSer = Utils.INSTANCE.getUser(getContext());
        configureView();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.premium_frag_upgrade_btn:
                //goto upsell
                BaseUIUtils.INSTANCE.goUpsell(getContext());
                break;
            case R.id.premium_frag_library_iv:
                //goto library
                BusProvider.getInstance().post(new HomeDisplayViewEvent("library_365"));
                break;
            case R.id.premium_frag_earl_access_iv:
                // The early-access image opens programs only when the user already owns
                // "best_of_365"; without it, or without a user, the tap goes to upsell.
                if (mUSer != null && mUSer.getEntitlements().contains("best_of_365")) {
                    //goto programs
                    BusProvider.getInstance().post(new HomeDisplayViewEvent("programs"));
                } else {
                    //goto upsell
                    BaseUIUtils.INSTANCE.goUpsell(getContext());
                }
                break;
            case R.id.premium_frag_best_of_365_iv:
                //goto best of 365
                UIUtils.goBestOf365(getContext());
                break;
        }
    }

    private void configureView() {
        // The basic-user texts and upgrade button appear only when "best_of_365" is available to
        // the user but not yet owned. Example: available ["best_of_365"] with owned [] shows the
        // button; owning it, lacking it among available entitlements, or having no user hides it.
        if (mUSer != null && mUSer.getAvailableEntitlements().contains("best_of_365") && !mUSer.getEntitlements().contains("best_of_365")) {
            mUpgradeBtn.setVisibility(View.VISIBLE);
            mHeaderTv.setText(getString(R.string.basic_user_premium_frag_header));
            mBodyTv.setText(getString(R.string.basic_user_premium_frag_body));
        } else {
            mUpgradeBtn.setVisibility(View.GONE);
            mHeaderTv.setText(getString(R.string.premium_user_premium_frag_header));
            mBodyTv.setText(getString(R.string.premium_user_premium_frag_body));
        }
    }
}
