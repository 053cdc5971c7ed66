/*
 * Shows a dialog without a title whose one button dismisses it, with the description text set in a
 * font loaded from the app's assets; destroying the fragment records through Utils that the
 * welcome was shown.
 */
package com.torlavel.challenge.phone.frag;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.utils.Utils;

public class DB365DialogFragment extends DialogFragment {

    TextView mDesc;
    Button mDismissBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog() is non-null only when the fragment is shown as a dialog, and the no-title
        // feature has to be requested before the dialog's content is set.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The font asset is loaded again each time the view is created.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

        View view = inflater.inflate(R.layout.fragment_db365_dialog, null);

        mDismissBtn = (Button) view.findViewById(R.id.db365_dialog_dismiss_btn);
        mDesc = (TextView) view.findViewById(R.id.db365_dialog_desc);

        mDismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mDesc.setTypeface(typeface);

        return view;
    }

    @Override
    public void onDestroy() {
        // onDestroy also runs when the activity is recreated or dismissed by other means, so the
        // flag is set whenever this instance is destroyed, not only after the dismiss button is
        // tapped.
        Utils.INSTANCE.setDB365WelcomeShown(getActivity());
        super.onDestroy();
    }
}
