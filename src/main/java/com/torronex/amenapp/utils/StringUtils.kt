/*
 * Null-or-empty string checks; the last also rejects the text "null" in any case.
 */
package com.torronex.amenapp.utils

fun String?.isNotNullOrEmpty(): Boolean = this.isNullOrEmpty() == false

fun String?.isItNullOrEmpty(): Boolean = this.isNullOrEmpty()

fun String?.isNotNullOrEmptyOrNullString():Boolean {
    return this.isNotNullOrEmpty() && !this.equals("null",true)
}
