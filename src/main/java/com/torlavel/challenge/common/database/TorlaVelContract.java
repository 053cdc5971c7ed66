/*
 * Defines the constants shared by the workouts content provider and its callers: the authority and
 * base URI, the workouts table URI and MIME types, column names, ORDER BY clauses with their
 * display labels, and a full projection. The column names match the table built by
 * TorlaVelWorkoutOpenHelper, so renaming one here without changing that SQL breaks queries.
 */
package com.torlavel.challenge.common.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class TorlaVelContract {
    public static final String AUTHORITY = "com.torlavel.challenge";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public interface CommonColumns extends BaseColumns {
    }

    public static final class Workout implements CommonColumns {
        public static final String TABLE   = "workouts";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TorlaVelContract.CONTENT_URI, TABLE);
        /**
         * getType returns this for the list URI and CONTENT_ITEM_TYPE for workouts/#.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "com.torlavel.challenge" + TABLE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "com.torlavel.challenge" + "workout";

        /**
         * These are raw ORDER BY clauses passed as sortOrder; ascending _id follows the order in
         * which rows were inserted by the most recent bulkInsert, since that method empties the
         * table first.
         */
        public static final String SORT_POPULAR = "_id ASC";
        public static final String SORT_NEWEST_FIRST = "air_date DESC";
        public static final String SORT_OLDEST_FIRST = "air_date ASC";

        public static final String SORT_POPULAR_DISPLAY = "Popular";
        public static final String SORT_NEWEST_FIRST_DISPLAY = "Newest First";
        public static final String SORT_OLDEST_FIRST_DISPLAY = "Oldest First";

        /**
         * The server-side id, kept apart from the local _ID primary key; the table declares it
         * UNIQUE.
         */
        public static final String ID = "id";
        public static final String SUBTYPE = "subtype";
        public static final String SUBTYPE_ID = "subtype_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String SHORT_DESCRIPTION = "short_description";
        public static final String IMAGES = "images";
        public static final String PLAYBACK_URLS = "playback_urls";
        public static final String PREVIEWS = "previews";
        public static final String DURATION = "duration";
        public static final String ENTITLEMENTS_REQUIRED = "entitlements_required";
        public static final String TRAINER_NAME = "trainer_name";
        public static final String SOCIAL_URL = "social_url";
        public static final String DIFFICULTY = "difficulty";
        public static final String PROGRAM = "program";
        public static final String INTENSITY = "intensity";
        public static final String PACE = "pace";
        public static final String STYLE = "style";
        public static final String EQUIPMENTS = "equipments";
        public static final String TRAINER_ID = "trainer_id";
        public static final String CODE = "code";
        public static final String AIR_DATE = "air_date";
        public static final String FEATURED = "featured";
        public static final String CALORIE_FACTORS = "calorie_factors";
        public static final String MEDIA_TYPE = "media_type";

        /**
         * These five names are not in PROJECTION_ALL, nor are they columns in the helper's CREATE
         * statement.
         */
        public static final String PROGRAM_ID = "program_id";
        public static final String DIFFICULTY_DESCRIPTION = "difficulty_description";
        public static final String PACE_DESCRIPTION = "pace_description";
        public static final String DURATION_DESCRIPTION = "duration_description";
        public static final String EQUIPMENT_REQUIRED = "equipment_required";

        /**
         * Arguments keys
         */
        public static final String BUNDLE_ORDER_KEY = "bundle_order_key";
        public static final String BUNDLE_SELECTION_KEY = "bundle_selection_key";
        public static final String BUNDLE_SELECTION_ARGS_KEY = "bundle_selection_args_key";

        /**
         * Lists all 26 table columns in the order of the CREATE statement, so cursor indexes
         * follow it, e.g. TITLE is column 4.
         */
        public static final String[] PROJECTION_ALL = { _ID, ID, SUBTYPE, SUBTYPE_ID,
                                                        TITLE, DESCRIPTION, SHORT_DESCRIPTION,
                                                        IMAGES, PLAYBACK_URLS, PREVIEWS, DURATION,
                                                        ENTITLEMENTS_REQUIRED, TRAINER_NAME, SOCIAL_URL,
                                                        DIFFICULTY, PROGRAM, INTENSITY, PACE,
                                                        STYLE, EQUIPMENTS, TRAINER_ID, CODE,
                                                        AIR_DATE, FEATURED, CALORIE_FACTORS,
                                                        MEDIA_TYPE};

        /**
         * Maps a sort clause back to its label, e.g. "air_date DESC" gives "Newest First"; any
         * other string gives "", and a null argument throws NullPointerException because switch on
         * a String dereferences it.
         */
        public static String getSortDisplayTextBySortOption(String sortBy){
            switch(sortBy){
                case SORT_POPULAR:
                    return SORT_POPULAR_DISPLAY;
                case SORT_NEWEST_FIRST:
                    return SORT_NEWEST_FIRST_DISPLAY;
                case SORT_OLDEST_FIRST:
                    return SORT_OLDEST_FIRST_DISPLAY;
                default:
                    return "";
            }
        }

    }
}
