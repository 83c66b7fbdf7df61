/*
 * Result of an update check; hasUpdate must be given, while update defaults to null.
 */
package com.draneren.smarttimetable.data.network.models

data class UpdateCheckResponse(
    val hasUpdate: Boolean,
    val update: UpdateInfo? = null,
    val message: String = ""
)
