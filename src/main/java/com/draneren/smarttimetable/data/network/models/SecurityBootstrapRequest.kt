package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for the security bootstrap call.
 * Device fields default to values taken from the running device.
 */
data class SecurityBootstrapRequest(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("deviceName") val deviceName: String = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
    @SerializedName("appVersion") val appVersion: String = "5.6.33",
    @SerializedName("osVersion") val osVersion: String = android.os.Build.VERSION.RELEASE
)
