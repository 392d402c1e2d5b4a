/*
 * Top-level constant whose value matches MobileUserV2's JSON key, "MobileUser".
 */
package com.torronex.amenapp.models

const val modelName="MobileUser"
