/*
 * Dialog that asks the user for written feedback. The opened-from-settings flag comes from the
 * arguments and changes the heading text and whether declining shows a message. Sending passes the
 * text to SubmitFeedbackService and posts a confirmation banner on the shared bus. Declining posts
 * a "not sent" banner only when the dialog was not opened from settings.
 */
package com.torlavel.challenge.common.frag;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.DisplayMessageToUserEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.service.SubmitFeedbackService;

public class FeedbackDialog extends DialogFragment {

    private static final String OPENED_FROM_SETTINGS_KEY = "opened_from_settings_key";

    TextView mTopTv;
    EditText mFeedbackEt;
    Button mSendFeedbackBtn;
    Button mMaybeLaterBtn;
    boolean mOpenFromSettings;

    /**
     * The flag goes into the arguments bundle so it survives recreation; onActivityCreated reads
     * it back.
     */
    public static FeedbackDialog newInstance(Boolean isFromSettings) {
        FeedbackDialog fragment = new FeedbackDialog();
        Bundle args = new Bundle();
        args.putBoolean(OPENED_FROM_SETTINGS_KEY, isFromSettings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Typeface RobotoMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        // Without arguments the flag stays false, which counts as not opened from settings.
        if (getArguments() != null) {
            mOpenFromSettings = getArguments().getBoolean(OPENED_FROM_SETTINGS_KEY);
        }

        mFeedbackEt.setTypeface(RobotoMedium);
        mSendFeedbackBtn.setTypeface(RobotoMedium);
        mMaybeLaterBtn.setTypeface(RobotoMedium);
        mTopTv.setTypeface(RobotoMedium);


        if (mOpenFromSettings) {
            mTopTv.setText(getResources().getString(R.string.ratings_prompt_feeling_text));
        }

        mMaybeLaterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dialog opened from settings closes without a message, while a prompt shown on
                // its own tells the user that nothing was sent.
                if (!mOpenFromSettings) {
                    String message = getString(R.string.feedback_not_sent_message);
                    MessageFragment.BackgroundColor color = MessageFragment.BackgroundColor.GUNMETAL;
                    BusProvider.getInstance().post(new DisplayMessageToUserEvent(message, color));
                }

                dismiss();
            }
        });
        mSendFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input keeps the dialog open and shows an error on the field. Non-empty
                // input starts the submit service, shows a green banner and closes the dialog.
                if(mFeedbackEt != null && !TextUtils.isEmpty(mFeedbackEt.getText().toString())) {
                    SubmitFeedbackService.startSubmitFeedback(getContext(), mFeedbackEt.getText().toString());
                    String message = getString(R.string.feedback_sent_message);
                    MessageFragment.BackgroundColor color = MessageFragment.BackgroundColor.KIWI;
                    BusProvider.getInstance().post(new DisplayMessageToUserEvent(message, color));
                    dismiss();
                }else {
                    mFeedbackEt.setError("Please enter a message if you'd like to submit feedback");
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested before the content view is inflated, because window
        // features must be set before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_feedback_dialog, container, false);

        mTopTv = (TextView) view.findViewById(R.id.feedback_top_tv);
        mFeedbackEt = (EditText) view.findViewById(R.id.feedback_et);
        mSendFeedbackBtn = (Button) view.findViewById(R.id.feedback_send_btn);
        mMaybeLaterBtn = (Button) view.findViewById(R.id.feedback_maybe_later_btn);

        Typeface RobotoMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

        mMaybeLaterBtn.setTypeface(RobotoMedium);
        mSendFeedbackBtn.setTypeface(RobotoMedium);
        mTopTv.setTypeface(RobotoMedium);

        return view;
    }


}
