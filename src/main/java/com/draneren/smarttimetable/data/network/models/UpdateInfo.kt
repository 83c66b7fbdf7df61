package com.draneren.smarttimetable.data.network.models

/**
 * Update info returned from server
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseDate: String,
    val changeLog: String,
    val isRequired: Boolean,
    val downloadUrl: String,
    val checksum: String,
    val gracePeriodDays: Int = 7
)
