/*
 * Shows a dialog offering to get the user started, with no title bar and a custom dialog style.
 * onCreateView binds the title and two buttons, and onActivityCreated, which runs after it, sets
 * the title font and the click handlers. The get-started button posts GetStartedEvent on the bus
 * and closes the dialog; the other button only closes it.
 */
package com.torlavel.challenge.phone.frag;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GetStartedEvent;

public class ReadyForMoreDialog extends DialogFragment {

    TextView mTitle;
    Button mGetStartedBtn, mDismissBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only if called before the dialog is created, which is why it is in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DBMaterialDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Uses the views bound in onCreateView, which the fragment lifecycle runs before this
        // method.
        super.onActivityCreated(savedInstanceState);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        mTitle.setTypeface(tf);

        mGetStartedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted before dismiss is called.
                BusProvider.getInstance().post(new GetStartedEvent());
                ReadyForMoreDialog.this.dismiss();
            }
        });

        mDismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadyForMoreDialog.this.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ready_for_more_dialog, container, false);
        mTitle = (TextView) v.findViewById(R.id.ready_for_more_title_tv);
        mGetStartedBtn = (Button) v.findViewById(R.id.ready_for_more_btn);
        mDismissBtn = (Button) v.findViewById(R.id.ready_for_more_cancel_btn);
        return v;
    }
}
