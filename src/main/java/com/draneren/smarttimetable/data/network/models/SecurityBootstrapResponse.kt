package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * Response of the security bootstrap call.
 * `state` defaults to "UNKNOWN"; all other fields are optional.
 */
data class SecurityBootstrapResponse(
    @SerializedName("state") val state: String = "UNKNOWN",

    @SerializedName("checkedAt") val checkedAt: String? = null,

    @SerializedName("reason") val reason: String? = null,

    @SerializedName("reasonDetail") val reasonDetail: String? = null,

    @SerializedName("effectiveAt") val effectiveAt: String? = null,

    @SerializedName("commandId") val commandId: String? = null,

    @SerializedName("commandType") val commandType: String? = null,

    @SerializedName("issuedAt") val issuedAt: String? = null,

    @SerializedName("logoutDeadline") val logoutDeadline: String? = null,

    @SerializedName("gracePeriodSeconds") val gracePeriodSeconds: Int = 0,

    @SerializedName("licenseStatus") val licenseStatus: String? = null,

    @SerializedName("deviceStatus") val deviceStatus: String? = null,

    @SerializedName("supportEmail") val supportEmail: String? = null,

    @SerializedName("sessionId") val sessionId: String? = null,

    @SerializedName("activeDeviceCount") val activeDeviceCount: Int? = null,

    @SerializedName("deviceLabel") val deviceLabel: String? = null
)
