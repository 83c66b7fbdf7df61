package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * Request to terminate another linked device's session.
 */
data class ForceLogoutDeviceRequest(
    @SerializedName("requesterDeviceId")
    val requesterDeviceId: String,
    
    @SerializedName("targetDeviceId")
    val targetDeviceId: String,
    
    @SerializedName("reason")
    val reason: String = "Primary device ended this device session",
    
    @SerializedName("reasonDetail")
    val reasonDetail: String? = null
)
