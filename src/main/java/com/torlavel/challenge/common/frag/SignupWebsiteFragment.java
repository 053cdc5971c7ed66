/*
 * Inflates a fixed sign-up screen and, each time it starts, posts a screen analytics event on the
 * bus, named after this class.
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

public class SignupWebsiteFragment extends Fragment {
    public static final String TAG = "SignupWebsiteFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root parameters are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fragment_signupwebsite, null);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted in onStart, so the event goes out again each time the fragment comes back to the
        // foreground, not only on first creation.
        BusProvider.getInstance().post(new AnalyticsEvent(SignupWebsiteFragment.class.getSimpleName(), AnalyticsEvent.Type.SCREEN));
    }
}
