/*
 * A survey answer shown as a single button: the constructor inflates the answer layout into this
 * frame and labels the button with the answer text. Each click posts a SurveyQuestionAnsweredEvent
 * to the shared event bus, carrying the question id, answer id and next question key.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.SurveyQuestionAnsweredEvent;

public class AnswerView extends FrameLayout {
    private Button mButton;

    public AnswerView(Context context, String answer, final String questionId, final String answerId, final String nextQuestionKey) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout to this view, which lets findViewById below
        // find the button.
        layoutInflater.inflate(R.layout.selection_answer, this, true);

        mButton = (Button)findViewById(R.id.survey_answer_btn);
        mButton.setText(answer);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new SurveyQuestionAnsweredEvent(questionId, answerId, nextQuestionKey));
            }
        });
    }
}
