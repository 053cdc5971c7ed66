/*
 * Shows a full-screen dialog built from the fragment_upsell_dialog layout. onCreate picks the
 * FullScreenDialog style, onCreateView inflates the content, onStart stretches the dialog window
 * to fill its parent in both directions, and onDestroy calls Utils.INSTANCE.setDB365WelcomeShown
 * with the hosting activity.
 */
package com.torlavel.challenge.phone.frag;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.utils.Utils;

public class UpsellDialogFragment extends DialogFragment {

    TextView mDesc;
    Button mDismissBtn;

    public UpsellDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here in onCreate, before the dialog is built from it in later
        // lifecycle steps.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Typeface bold = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Medium.ttf");

        View v = inflater.inflate(R.layout.fragment_upsell_dialog, null);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is sized in onStart because the dialog and its window exist by then.
            // getDialog() is null when the fragment is not shown as a dialog, hence the check.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroy() {
        // This runs before super.onDestroy(), while the fragment is still attached, so
        // getActivity() still returns the host.
        Utils.INSTANCE.setDB365WelcomeShown(getActivity());
        super.onDestroy();
    }
}
