package com.torlavel.challenge.common.model

import com.google.gson.annotations.SerializedName

/**
 * A trainer from GET /api/v2/trainers. Every field may be absent; the empty Trainer() stands for
 * "no trainer found".
 */
class Trainer {

    var id: Int = 0

    @SerializedName("first_name")
    var firstName: String? = null

    @SerializedName("full_name")
    var fullName: String? = null

    @SerializedName("photo_url")
    var photoUrl: String? = null
}
