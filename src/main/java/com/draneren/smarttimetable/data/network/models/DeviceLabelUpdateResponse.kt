package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

// === FILE: DeviceLabelUpdateResponse.kt ===
/**
 * 디바이스 별칭 업데이트 응답
 */
data class DeviceLabelUpdateResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("deviceLabel")
    val deviceLabel: String? = null
)
