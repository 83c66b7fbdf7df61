package com.draneren.smarttimetable.data.network.models

/**
 * 에러/로그 리포트 응답
 */
data class ErrorReportResponse(
    val success: Boolean,
    val errorReportId: String? = null,
    val reportedAt: String? = null
)
