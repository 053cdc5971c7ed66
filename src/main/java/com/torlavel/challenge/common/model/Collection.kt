/*
 * Mutable holder for a collection of home row items, with its button, type and images map. Every
 * field is nullable and starts unset, so callers must null-check each one.
 */
package com.torlavel.challenge.common.model

class Collection {

    var id: Int? = null
    var code: String? = null
    var title: String? = null
    var tag: String? = null
    var button: HomeRowButton? = null
    var type: String? = null
    var images: HashMap<String, String>? = null

    var items: ArrayList<HomeRowItem>? = null

    /**
     * Image-size names kept as plain strings. HomeRow repeats these three values and adds blur.
     */
    companion object {
        val IMAGE_SQUARE: String = "square"
        val IMAGE_WIDE: String = "wide"
        val IMAGE_REGULAR: String = "regular"
    }
}
