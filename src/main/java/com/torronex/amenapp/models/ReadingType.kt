/*
 * String constants naming the two reading kind codes, "1" and "2".
 */
package com.torronex.amenapp.models

object ReadingType {
    const val SANTO_DEL_DIA : String = "1"
    const val LECTURA_DEL_DIA : String = "2"
}
