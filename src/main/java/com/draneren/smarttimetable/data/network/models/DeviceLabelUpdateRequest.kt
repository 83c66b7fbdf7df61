package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

// === FILE: DeviceLabelUpdateRequest.kt ===
/**
 * 디바이스 별칭(deviceLabel) 업데이트 요청
 */
data class DeviceLabelUpdateRequest(
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("deviceLabel")
    val deviceLabel: String?
)
