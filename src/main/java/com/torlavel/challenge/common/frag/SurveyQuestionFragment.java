/*
 * Shows one survey question. The question model and its id travel as arguments and are decoded in
 * onCreate. onActivityCreated then writes the title and adds one AnswerView per answer to the
 * answer holder. Each AnswerView gets the question id, its answer identifier and the next question
 * key, the same values a SurveyQuestionAnsweredEvent carries to SurveyFragment.
 */
package com.torlavel.challenge.common.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.SurveyAnswer;
import com.torlavel.challenge.common.model.SurveyQuestion;
import com.torlavel.challenge.common.view.AnswerView;
import com.google.gson.Gson;

public class SurveyQuestionFragment extends Fragment {
    private static final String QUESTION_KEY = "question_key";
    private static final String QUESTION_ID_KEY = "question_id_key";

    private SurveyQuestion mQuestion;
    private String mQuestionId;
    private LinearLayout mAnswerHolder;
    private TextView mQuestionTV;

    /**
     * The question is stored as Gson JSON and its id as a plain string, so both can be read back
     * from the arguments after recreation.
     */
    public static SurveyQuestionFragment newInstance(SurveyQuestion question, String questionId) {
        SurveyQuestionFragment fragment = new SurveyQuestionFragment();
        Bundle args = new Bundle();
        args.putString(QUESTION_KEY, new Gson().toJson(question));
        args.putString(QUESTION_ID_KEY, questionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Decoding happens in onCreate, so mQuestion and mQuestionId are ready before the
            // views are filled in onActivityCreated.
            mQuestion = new Gson().fromJson(getArguments().getString(QUESTION_KEY), SurveyQuestion.class);
            mQuestionId = getArguments().getString(QUESTION_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_question, container, false);

        mAnswerHolder = view.findViewById(R.id.survey_answer_holder);
        mQuestionTV = view.findViewById(R.id.survey_question_tv);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mQuestionTV.setText(mQuestion.getTitle());

        // With no answers, no view asks for focus.
        boolean requiresFocus = true;
        for (SurveyAnswer answer : mQuestion.getAnswers()) {
            // Answer views are built in code in the order the answers list gives them and appended
            // to the holder, so the on-screen order follows that list.
            AnswerView answerView = new AnswerView(getActivity(),
                    answer.getContent(),
                    mQuestionId,
                    answer.getIdentifier(),
                    answer.getNextQuestionKey());

            mAnswerHolder.addView(answerView);

            //only the first answer requests focus
            if (requiresFocus) {
                answerView.requestFocus();
                requiresFocus = false;
            }
        }
    }
}
