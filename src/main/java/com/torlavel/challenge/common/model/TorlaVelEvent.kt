/*
 * Event made of a name string and an optional map of string properties. The class is open so that
 * TorlaVelEventWithOptions can add fields.
 */
package com.torlavel.challenge.common.model

open class TorlaVelEvent(
        var event: String,
        var properties: HashMap<String, String>?
) {
    /**
     * Maps each constant to its wire string in type. The event field is a plain String, so callers
     * pass Type.X.type rather than the enum. Some names differ from their strings; for example,
     * VIEWED_HOME carries viewed_homepage_menus.
     */
    enum class Type(val type: String) {
        APP_LOADED("app_loaded"),
        SUBMITTED_EMAIL("submitted_email"),
        LOGGED_IN("logged_in"),
        SUBMITTED_USER_INTAKE_SURVEY("submitted_user_intake_survey"),
        VIEWED_CHECKOUT("viewed_checkout"),
        SELECTED_PLAN("selected_plan"),
        VIEWED_SECONDARY_OFFER("viewed_secondary_offer"),
        TOOK_SECONDARY_OFFER("took_secondary_offer"),
        CLICKED_FEATURED_CARD("clicked_featured_card"),
        VIEWED_FEATURED_CARD("viewed_featured_card"),
        VIEWED_HOME("viewed_homepage_menus"),

        FEED_SONG_CHANGED("song_changed"),
        WORKOUT_COMPLETE_ORIGIN("completed_workout_playback"),
        WORKOUT_STARTED_ORIGIN("started_workout_playback"),
        FEED_ERROR("feedfm_error")
    }
}
