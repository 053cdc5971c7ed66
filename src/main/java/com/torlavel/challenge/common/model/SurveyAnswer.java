/*
 * Holds one survey answer: its text, its id and the key of the question that follows it.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answers for Survey Question
 *
 */
public class SurveyAnswer {

    private String content;

    /**
     * The Java name identifier maps to the JSON key id.
     */
    @SerializedName("id")
    private String identifier;

    /**
     * Key into a Survey's questions map; null when the JSON gives none.
     */
    @SerializedName("next_question")
    private String nextQuestionKey;

    public String getContent() {
        return content;
    }

    /**
     * Named setContext, yet it writes the content field.
     */
    public void setContext(String context) {
        this.content = context;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getNextQuestionKey() {
        return nextQuestionKey;
    }

    public void setNextQuestionKey(String nextQuestionKey) {
        this.nextQuestionKey = nextQuestionKey;
    }
}
