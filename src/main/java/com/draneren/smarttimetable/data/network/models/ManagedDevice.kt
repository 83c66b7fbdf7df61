package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * One device signed in to the account, as listed by ManagedDevicesResponse.
 */
data class ManagedDevice(
    @SerializedName("deviceId")
    val deviceId: String = "",
    @SerializedName("deviceName")
    val deviceName: String? = null
)
