/*
 * Holds the result of a profile push; every field has a default, so any missing value becomes
 * false, 0, null or an empty profile list.
 */
package com.draneren.smarttimetable.data.network.models

data class SyncPushResponse(
    val success: Boolean = false,
    val version: Int = 0,
    val error: String? = null,
    val currentVersion: Int = 0,
    val profiles: List<com.draneren.smarttimetable.data.model.ChildProfile> = emptyList(),
    val syncedAt: String? = null,
    val serverTime: String? = null
)
