/*
 * Static screen shown when payment verification fails; it only inflates its layout and posts a
 * screen analytics event on the shared bus each time it starts.
 */
package com.torlavel.challenge.common.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;

public class PaymentVerificationErrorFragment extends Fragment {

    public static final String TAG = PaymentVerificationErrorFragment.class.getSimpleName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_payment_verification_error, null);

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();
        BusProvider.getInstance().post(new AnalyticsEvent(PaymentVerificationErrorFragment.class.getSimpleName(), AnalyticsEvent.Type.SCREEN));
    }
}
