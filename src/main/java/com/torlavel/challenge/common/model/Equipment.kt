package com.torlavel.challenge.common.model

/**
 * A piece of equipment from GET /api/v1/equipments. Icons are keyed by size, e.g. "standard".
 */
class Equipment {

    var id: Int = 0
    var name: String? = null
    var icons: HashMap<String, String>? = null

    /**
     * Null when there are no icons or none under key.
     */
    fun getIcon(key: String): String? {
        return icons?.get(key)
    }
}
