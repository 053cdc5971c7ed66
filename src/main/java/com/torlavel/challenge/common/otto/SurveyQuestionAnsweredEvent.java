package com.torlavel.challenge.common.otto;

/**
 * Carries the answer picked for a survey question. The next question key is null after the last
 * question.
 */
public class SurveyQuestionAnsweredEvent {

    private String mQuestionId;
    private String mAnswerId;
    private String mNextQuestionKey;

    public SurveyQuestionAnsweredEvent(String questionId, String answerId, String nextQuestionKey) {
        mQuestionId = questionId;
        mAnswerId = answerId;
        mNextQuestionKey = nextQuestionKey;
    }

    public String getQuestionId() {
        return mQuestionId;
    }

    public String getAnswerId() {
        return mAnswerId;
    }

    public String getNextQuestionKey() {
        return mNextQuestionKey;
    }
}
