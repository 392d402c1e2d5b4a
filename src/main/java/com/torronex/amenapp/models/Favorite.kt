/*
 * Extends Item with a type string. The companion defines type codes "1" to "5" and the singular
 * and plural model names.
 */
package com.torronex.amenapp.models

/**
 * id and name are only passed up to Item; type is the one property declared here.
 */
class Favorite(id: String = "", name: String = "", var type: String = "") : Item(id, name) {
    companion object {
        const val FAV_IGLESIA = "3"
        const val FAV_LECTURA = "2"
        const val FAV_SANTO = "1"
        const val FAV_PRAYER = "4"
        const val FAV_DAILY_MSG = "5"
        const val modelName = "Favorite"
        const val modelNames = "Favorites"
    }
}
