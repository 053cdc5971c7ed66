/*
 * Gson-mapped model of one home row item. SerializedName ties snake_case JSON keys to properties,
 * and the other properties match by name. A secondary constructor builds a shallow copy of another
 * item.
 */
package com.torlavel.challenge.common.model

import com.google.gson.annotations.SerializedName

open class HomeRowItem() {

    @SerializedName("release_time")
    var releaseTime: Long? = null

    /**
     * The getter ignores the backing field, so assigning a value has no effect on reads. It uses
     * integer division by 60, so 125 becomes "2 min", and a null duration becomes "null min".
     */
    var durationDisplay: String = ""
        get() = "${duration?.let { it / 60 }} min"

    @SerializedName("resource_id")
    var resourceId: String? = null

    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    var state: String? = null

    @SerializedName("images")
    var imageUrls: HashMap<String, String>? = null
    var type: String? = null
    var href: String? = null
    var tag: String? = null
    var link: String? = null

    @SerializedName("completed")
    var isCompleted: Boolean = false
    var duration: Int? = null
    var labels: ArrayList<String>? = null
    var slug: String? = null
    var button: HomeItemButton? = null

    @SerializedName("entitlements_required")
    var entitlementsRequired: HashSet<String>? = null

    /**
     * Copies every property except releaseTime, which stays null. The maps, labels list, set and
     * button are shared references rather than new objects, so a change through one item shows in
     * the other.
     */
    constructor(item: HomeRowItem): this() {
        this.resourceId = item.resourceId
        this.title = item.title
        this.subtitle = item.subtitle
        this.description = item.description
        this.state = item.state
        this.imageUrls = item.imageUrls
        this.type = item.type
        this.href = item.href
        this.tag = item.tag
        this.link = item.link
        this.isCompleted = item.isCompleted
        this.duration = item.duration
        this.labels = item.labels
        this.slug = item.slug
        this.button = item.button
        this.entitlementsRequired = item.entitlementsRequired
    }


    companion object {
        val REGULAR_IMAGE = "regular"
        val WIDE_IMAGE = "wide"
        val SQUARE_IMAGE = "square"
    }
}
