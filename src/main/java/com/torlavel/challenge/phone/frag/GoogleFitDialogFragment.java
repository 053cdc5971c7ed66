/*
 * Dialog offering a Google Fit connection, with a skip choice and a connect choice. onCreateView
 * binds the title, description and two buttons, and applies a Roboto Medium font loaded from
 * assets. onActivityCreated then wires the buttons. Skip dismisses the dialog, while connect only
 * posts a GoogleFitConnectEvent on the shared bus and leaves the dialog open for whichever
 * subscriber handles it.
 */
package com.torlavel.challenge.phone.frag;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GoogleFitConnectEvent;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link com.torlavel.challenge.phone.frag.GoogleFitDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GoogleFitDialogFragment extends DialogFragment {

    Button mSkipBtn;
    Button mConnectBtn;
    TextView mDescription;
    TextView mtitle;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment GoogleFitDialogFragment.
     */
    public static GoogleFitDialogFragment newInstance() {
        // No arguments are set, so the fragment needs no state to be re-created.
        GoogleFitDialogFragment fragment = new GoogleFitDialogFragment();
        return fragment;
    }

    public GoogleFitDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listeners are set here because the buttons were bound earlier in onCreateView.
        mSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusProvider.getInstance().post(new GoogleFitConnectEvent());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This must precede the dialog receiving its content view, which happens after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_google_fit_dialog, container, false);
        mSkipBtn = (Button) v.findViewById(R.id.google_fit_dialog_skip_btn);
        mConnectBtn = (Button) v.findViewById(R.id.google_fit_dialog_connect_btn);
        mtitle = (TextView) v.findViewById(R.id.google_fit_dialog_title);
        mDescription = (TextView) v.findViewById(R.id.google_fit_dialog_description);
        mSkipBtn.setTextColor(getResources().getColor(R.color.darkest_gray_85));
        // Loaded again on every view creation. The font file must exist under assets/fonts, or
        // createFromAsset throws.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        mSkipBtn.setTypeface(font);
        mConnectBtn.setTypeface(font);
        // Only the title and both buttons get this font; the description keeps its layout
        // typeface.
        mtitle.setTypeface(font);
        return v;
    }


}
