/*
 * Sets up a fixed sign-up screen: it inflates the layout, sets the text of the middle line, and
 * applies two typefaces loaded from asset fonts. One typeface goes to the four description texts
 * and the other to both buttons; no click handling is set here.
 */
package com.torlavel.challenge.common.frag;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlavel.challenge.R;

public class SignUpFragment extends Fragment {
    public static final String TAG = "SignUpFragment";
    private SharedPreferences mPrefs;

    private Typeface mDescTypeface;
    private Typeface mButtonTypeface;

    Button mYesBtn, mNoBtn;
    TextView mMinTV;
    TextView mTopChunkOneTV;
    TextView mTopChunkThreeTV;
    TextView mBottomChunkTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_signup, null);
        mTopChunkOneTV = view.findViewById(R.id.topchunk1);
        mMinTV = view.findViewById(R.id.topchunk2);
        mTopChunkThreeTV = view.findViewById(R.id.topchunk3);
        mBottomChunkTV = view.findViewById(R.id.bottomchunk);
        mYesBtn = view.findViewById(R.id.signup_activate_btn);
        mNoBtn = view.findViewById(R.id.signup_nothanks_btn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Built by string concatenation, so the text is "5 minutes" whatever the device locale.
        mMinTV.setText(5 + " minutes");

        // The font is read from the app's assets at this path, once per activity creation, and
        // shared by all four text views.
        mDescTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/PragmaticaLight.ttf");
        mTopChunkOneTV.setTypeface(mDescTypeface);
        mMinTV.setTypeface(mDescTypeface);
        mTopChunkThreeTV.setTypeface(mDescTypeface);
        mBottomChunkTV.setTypeface(mDescTypeface);

        // A second asset font, used only for the two buttons.
        mButtonTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirLTStd-Medium.otf");
        mYesBtn.setTypeface(mButtonTypeface);
        mNoBtn.setTypeface(mButtonTypeface);
    }



}
