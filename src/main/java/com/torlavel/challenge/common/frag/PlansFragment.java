/*
 * Plan selection screen during signup; once the activity exists, it moves focus to the monthly
 * sign-up button and hides the soft keyboard. Each start posts a screen analytics event on the
 * shared bus.
 */
package com.torlavel.challenge.common.frag;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;

public class PlansFragment extends Fragment {

    public static final String TAG = PlansFragment.class.getSimpleName();

    private Button mSignUpBtn;

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The button is focused first, and its window token is then used to close any keyboard
        // that an earlier input screen left open.
        mSignUpBtn.requestFocus();
        InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSignUpBtn.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_plans, null);

        mSignUpBtn = (Button)v.findViewById(R.id.signup_plan_month_btn);

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();
        BusProvider.getInstance().post(new AnalyticsEvent(PlansFragment.class.getSimpleName(), AnalyticsEvent.Type.SCREEN));
    }
}
