package com.draneren.smarttimetable.observability

import com.draneren.smarttimetable.data.network.models.ErrorReportRequest

data class ReliabilityEvent(
    val schemaVersion: Int = 1,
    val eventId: String,
    val occurredAt: Long,
    val eventType: String,
    val severity: String,
    val feature: String,
    val exceptionClass: String,
    val stackTrace: String,
    val fingerprint: String,
    val installationId: String,
    val sessionId: String,
    val appVersion: String,
    val appVersionCode: Long,
    val buildType: String,
    val deviceModel: String,
    val androidVersion: String,
    val networkType: String,
    val storageAvailableMb: Int,
    val breadcrumbs: List<ReliabilityBreadcrumb> = emptyList(),
    val attributes: Map<String, String> = emptyMap(),
) {
    /**
     * The whole event, serialised as JSON, travels in the errorDetails field and is cut at 16,000
     * characters. The message is a short "type:feature:class" key capped at 160 characters.
     * deviceId carries the installation id, not device details.
     */
    internal fun toErrorReportRequest() = ErrorReportRequest(
        appVersion = appVersion,
        errorType = ReliabilityContract.serverCategoryFor(eventType),
        errorMessage = "$eventType:$feature:$exceptionClass".take(ReliabilityContract.MAX_ERROR_MESSAGE),
        errorDetails = ReliabilityJson.gson.toJson(this).take(ReliabilityContract.MAX_ERROR_DETAILS),
        deviceId = installationId,
        networkType = networkType,
        storageAvailableMB = storageAvailableMb,
    )
}
