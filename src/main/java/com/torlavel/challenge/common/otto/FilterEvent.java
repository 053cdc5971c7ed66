/*
 * Turns filter choices into a map from query field names to string values. It adds an entry only
 * for each argument that is non-empty, plus equipment_required when that flag is true.
 */
package com.torlavel.challenge.common.otto;

import android.text.TextUtils;

import java.util.HashMap;

public class FilterEvent {
    HashMap<String, String> mQueryFields;
    private String mProgramLabel;

    private String mTrainer;

    public FilterEvent(String programLabel, String programId, String difficulty, String duration, String trainer, String pace, String style,
                       boolean equipmentRequired) {
        mProgramLabel = programLabel;
        mTrainer = trainer;
        mQueryFields = new HashMap<>();
        // TextUtils.isEmpty treats null and "" alike, so either value omits the key; for example,
        // programId "7" with an empty difficulty gives {program_id=7}.
        if (!TextUtils.isEmpty(programId)) {
            mQueryFields.put("program_id", programId);
        }
        if (!TextUtils.isEmpty(trainer)) {
            mQueryFields.put("trainer_id", trainer);
        }
        if (!TextUtils.isEmpty(difficulty)) {
            mQueryFields.put("difficulty_description", difficulty);
        }
        if (!TextUtils.isEmpty(duration)) {
            mQueryFields.put("duration_description", duration);
        }
        if (!TextUtils.isEmpty(pace)) {
            mQueryFields.put("pace_description", pace);
        }
        if (!TextUtils.isEmpty(style)) {
            mQueryFields.put("style", style);
        }
        // False is never written, so equipment_required is either absent or the string "true".
        if (equipmentRequired) {
            mQueryFields.put("equipment_required", Boolean.toString(equipmentRequired));
        }
    }

    /**
     * Leaves mQueryFields null, unlike the full constructor, which always creates a map.
     */
    public FilterEvent() {
    }

    public HashMap<String, String> getQueryFields() {
        return mQueryFields;
    }

    public void setQueryFields(HashMap<String, String> queryFields) {
        mQueryFields = queryFields;
    }
}
