package com.torlavel.challenge.common.model;

import java.util.List;

/**
 * A survey question and its answers, in the order they are shown.
 */
public class SurveyQuestion {

    private String title;

    private List<SurveyAnswer> answers;

    public String getTitle() {
        return title;
    }

    public List<SurveyAnswer> getAnswers() {
        return answers;
    }
}
