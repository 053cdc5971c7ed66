package com.torlavel.challenge.common.model;

import java.util.HashMap;

/**
 * Body of PUT /api/v1/surveys/{id}/submit: the chosen answer id for each question id.
 */
public class SurveyAnswers {

    private HashMap<String, String> answers;

    public SurveyAnswers(HashMap<String, String> answers) {
        this.answers = answers;
    }
}
