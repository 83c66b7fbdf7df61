/*
 * Carries one refused HTTP response. capturedAt defaults to creation time in epoch milliseconds.
 */
package com.draneren.smarttimetable.data.security

data class SecurityRefusalInput(
    val httpStatus: Int,
    val responseBody: String,
    val endpoint: String,
    val capturedAt: Long = System.currentTimeMillis(),
)
