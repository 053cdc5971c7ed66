/*
 * Mutable model of one home row: title, placeholder, size, items, button and an images map. Each
 * field stays null until assigned.
 */
package com.torlavel.challenge.common.model

class HomeRow {

    var title: String? = null
    var tag: String? = null
    var placeholder: String? = null
    var items: ArrayList<HomeRowItem>? = null
    var size: String? = null
    var button: HomeRowButton? = null
    var type: String? = null
    var images: HashMap<String, String>? = null

    /**
     * These are the same three image names as in Collection, plus blur.
     */
    companion object {
        val IMAGE_SQUARE: String = "square"
        val IMAGE_WIDE: String = "wide"
        val IMAGE_REGULAR: String = "regular"
        val IMAGE_BLUR: String = "blur"
    }
}
