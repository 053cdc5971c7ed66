/*
 * Read-only, Gson-mapped session segment. It holds nullable section and segment names, start and
 * end timecodes and tags, with snake_case JSON keys mapped through SerializedName.
 */
package com.torlavel.challenge.common.model

import com.google.gson.annotations.SerializedName

class SessionEvent(
        @SerializedName("section_name")
        val sectionName: String?,
        @SerializedName("segment_name")
        val segmentName: String?,
        @SerializedName("start_timecode")
        val startTimecode: Int?,
        @SerializedName("end_timecode")
        val endTimecode: Int?,
        val tags: String?) {

}
