/*
 * Signup screen shown when an in-app purchase receipt already exists; it styles its description
 * and continue button with bundled fonts and focuses the button. Each time it starts, it posts a
 * screen analytics event on the shared bus.
 */
package com.torlavel.challenge.common.frag;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;

public class ExistingReceiptFragment extends Fragment {

    public static final String TAG = ExistingReceiptFragment.class.getSimpleName();

    private Button mContinueBtn;
    private TextView mDescTV;

    private Typeface mDescTypeface;
    private Typeface mButtonTypeface;

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        mDescTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/PragmaticaLight.ttf");
        mButtonTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirLTStd-Medium.otf");

        mDescTV.setTypeface(mDescTypeface);

        mContinueBtn.setTypeface(mButtonTypeface);

        // Focus starts on the continue button so it can be selected at once.
        mContinueBtn.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_signup_existing_iap_receipt, null);

        mDescTV = (TextView)v.findViewById(R.id.signup_existing_iapreceipt_desc_tv);
        mContinueBtn = (Button)v.findViewById(R.id.signup_existing_iapreceipt_continue_btn);

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();
        BusProvider.getInstance().post(new AnalyticsEvent(ExistingReceiptFragment.class.getSimpleName(), AnalyticsEvent.Type.SCREEN));
    }
}
