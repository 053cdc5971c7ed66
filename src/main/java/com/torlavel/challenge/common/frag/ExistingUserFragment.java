/*
 * Signup screen for an account that already has a subscription. It fills its description from a
 * string resource with the stored user's email, and draws that email in a highlight colour. Fonts
 * and focus are set once the activity exists, and each start posts a screen analytics event on the
 * shared bus.
 */
package com.torlavel.challenge.common.frag;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.utils.Utils;

public class ExistingUserFragment extends Fragment {

    public static final String TAG = ExistingUserFragment.class.getSimpleName();

    private Button mContinueBtn;
    private TextView mDescTV;

    private Typeface mTitleTypeface;
    private Typeface mDescTypeface;
    private Typeface mButtonTypeface;

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        mTitleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirLTStd-Light.otf");
        mDescTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/PragmaticaLight.ttf");
        mButtonTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirLTStd-Medium.otf");

        mDescTV.setTypeface(mDescTypeface);

        mContinueBtn.setTypeface(mButtonTypeface);

        // A stored user is expected here, since u is dereferenced without a check.
        User u = Utils.INSTANCE.getUser(PreferenceManager.getDefaultSharedPreferences(getActivity()));

        // The email is put into the format string, and then the same email is located inside the
        // result so that only that part is coloured.
        String text = String.format(getString(R.string.signup_existing_active), u.getEmail());
        setColor(mDescTV, text, u.getEmail(), getResources().getColor(R.color.labrador_yellow));

        mContinueBtn.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_signup_existing_sub, null);

        mDescTV = (TextView)v.findViewById(R.id.signup_existing_desc_tv);
        mContinueBtn = (Button)v.findViewById(R.id.signup_existing_continue_btn);

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();
        BusProvider.getInstance().post(new AnalyticsEvent(ExistingUserFragment.class.getSimpleName(), AnalyticsEvent.Type.SCREEN));
    }

    private static void setColor(TextView view, String fulltext, String subtext, int color) {
        view.setText(fulltext, TextView.BufferType.SPANNABLE);
        Spannable str = (Spannable) view.getText();
        int i = fulltext.indexOf(subtext);
        str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }
}
