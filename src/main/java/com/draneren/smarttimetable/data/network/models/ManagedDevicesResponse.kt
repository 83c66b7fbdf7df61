/*
 * Holds a managed-devices reply that Gson fills, mapping each JSON key onto its field through
 * @SerializedName.
 */
package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * Missing keys leave success false, requesterDeviceId null and devices empty.
 */
data class ManagedDevicesResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("requesterDeviceId")
    val requesterDeviceId: String? = null,
    @SerializedName("devices")
    val devices: List<ManagedDevice> = emptyList()
)
