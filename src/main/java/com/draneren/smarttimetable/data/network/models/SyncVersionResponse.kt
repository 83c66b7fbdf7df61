/*
 * Holds the result of a version query; missing fields default to false, 0 or null.
 */
package com.draneren.smarttimetable.data.network.models

data class SyncVersionResponse(
    val success: Boolean = false,
    val version: Int = 0,
    val updatedAt: String? = null,
    val serverTime: String? = null
)
