package com.draneren.smarttimetable.data.network.models

import android.os.Build
import com.google.gson.annotations.SerializedName

// === FILE: ForceLogoutCheckRequest.kt ===
/**
 * 강제 로그아웃 확인 요청
 *
 * appVersion, osVersion, lastCheckAt은 기본값 제공.
 */
data class ForceLogoutCheckRequest(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("appVersion") val appVersion: String = "5.6.33",
    @SerializedName("osVersion") val osVersion: String = Build.VERSION.RELEASE,
    @SerializedName("lastCheckAt") val lastCheckAt: Long = 0L
)
