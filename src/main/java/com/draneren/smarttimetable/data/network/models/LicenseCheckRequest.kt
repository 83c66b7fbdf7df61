package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * License check request.
 */
data class LicenseCheckRequest(
    @SerializedName("deviceId")
    val deviceId: String,
    
    @SerializedName("appVersion")
    val appVersion: String = "5.6.33",
    
    @SerializedName("osVersion")
    val osVersion: String = android.os.Build.VERSION.RELEASE,
    
    @SerializedName("lastCheckAt")
    val lastCheckAt: Long = 0L
)
