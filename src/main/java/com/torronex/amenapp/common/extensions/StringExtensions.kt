/*
 * String extensions that reparse a yyyy-MM-dd'T'HH:mm:ss timestamp into display forms using the
 * default locale. They return an empty string when parsing fails.
 */
package com.torronex.amenapp.common.extensions

import java.text.SimpleDateFormat
import java.util.Locale

const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

/**
 * Example: "2021-03-05T14:07:00" gives "March 2021" here in an English locale, "Mar 5, 2021 at
 * 14:07" from toDateTimeItem, "05" from the day of month and "Fri" from the day of week.
 */
fun String.toDateHeader(): String = formatDateFromString(DATE_FORMAT, "MMMM yyyy", this)

fun String.toDateTimeItem(): String =
    formatDateFromString(DATE_FORMAT, "MMM d',' yyyy 'at' HH:mm", this)

fun String.toDateToDayOfMonth(): String = formatDateFromString(DATE_FORMAT, "dd", this)

fun String.toDateToDayOfWeek(): String = formatDateFromString(DATE_FORMAT, "EEE", this)

private fun formatDateFromString(
    inputFormat: String,
    outputFormat: String,
    inputDate: String
): String {
    val dfInput = SimpleDateFormat(inputFormat, Locale.getDefault())
    val dfOutput = SimpleDateFormat(outputFormat, Locale.getDefault())

    return try {
        dfOutput.format(dfInput.parse(inputDate))
    } catch (e: Exception) {
        ""
    }
}
