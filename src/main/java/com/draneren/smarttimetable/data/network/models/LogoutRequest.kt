package com.draneren.smarttimetable.data.network.models

/**
 * Ends the session of the given device only.
 */
data class LogoutRequest(
    val deviceId: String
)
