/*
 * Bundles a success flag, version number, child profiles and optional server time; every field has
 * a default, so none must be passed.
 */
package com.draneren.smarttimetable.data.network.models

import com.draneren.smarttimetable.data.model.ChildProfile

data class SyncPullResponse(
    val success: Boolean = false,
    val version: Int = 0,
    val profiles: List<ChildProfile> = emptyList(),
    val serverTime: String? = null
)
