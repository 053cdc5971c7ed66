package com.torlavel.challenge.common.model;

import java.util.List;

/**
 * Answer of the intake survey endpoints: a survey while questions remain, otherwise the
 * recommended tracks.
 */
public class IntakeResponse {

    private Survey survey;

    private Recommendations recommendations;

    public Survey getSurvey() {
        return survey;
    }

    public Recommendations getRecommendations() {
        return recommendations;
    }

    public static class Recommendations {

        private List<Track> tracks;

        public List<Track> getTracks() {
            return tracks;
        }
    }
}
