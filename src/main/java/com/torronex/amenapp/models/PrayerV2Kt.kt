@file:JvmName("PrayerV2Kt")

package com.torronex.amenapp.models

/**
 * Copies each field into InfoPrayer, prayer_type_id and mobile_user_id under camel-case names;
 * estado has no counterpart and is dropped.
 */
fun Prayer.toPrayerV2(): PrayerV2 {
    return PrayerV2(
        InfoPrayer(
            id = this.id,
            titulo = this.titulo,
            descripcion = this.descripcion,
            prayerTypeId = this.prayer_type_id,
            mobileUserId = this.mobile_user_id,
            locale = this.locale,
            created = this.created
        )
    )
}
