/*
 * Describes the installed app build for an update check; locale defaults to "en".
 */
package com.draneren.smarttimetable.data.network.models

data class UpdateCheckRequest(
    val currentVersionCode: Int,
    val currentVersionName: String,
    val deviceId: String,
    val locale: String = "en"
)
