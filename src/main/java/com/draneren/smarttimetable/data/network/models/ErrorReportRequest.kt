package com.draneren.smarttimetable.data.network.models

// === FILE: ErrorReportRequest.kt ===
/**
 * 에러/로그 리포트 요청
 */
data class ErrorReportRequest(
    val appVersion: String,
    val errorType: String,
    val errorMessage: String,              // 에러 메시지
    val errorDetails: String,
    val deviceId: String,
    val networkType: String,
    val storageAvailableMB: Int            // 기기 저장소 가용 용량 (MB)
)
