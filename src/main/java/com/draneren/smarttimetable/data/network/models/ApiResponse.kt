/*
 * Generic envelope pairing a success flag with optional message, payload and error.
 */
package com.draneren.smarttimetable.data.network.models

data class ApiResponse<T>(
    val success: Boolean,
    val message: String? = null,
    val data: T? = null,
    val error: String? = null
)
