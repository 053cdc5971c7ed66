/*
 * Holds a survey as parsed by Gson: its questions keyed by string, plus the key of the question to
 * show now.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Model for a survey and its questions
 *
 */
public class Survey {

    private String id;

    /**
     * Meant to name a key in questions, but nothing here checks that, so looking it up can return
     * null.
     */
    @SerializedName("current_question")
    private String currentQuestionKey;

    /**
     * Null when the JSON has no questions object.
     */
    private Map<String, SurveyQuestion> questions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCurrentQuestionKey() {
        return currentQuestionKey;
    }

    public void setCurrentQuestionKey(String currentQuestionKey) {
        this.currentQuestionKey = currentQuestionKey;
    }

    public Map<String, SurveyQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(Map<String, SurveyQuestion> questions) {
        this.questions = questions;
    }
}
