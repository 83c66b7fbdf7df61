package com.draneren.smarttimetable.data.network.models

/**
 * Update notification state
 */
data class UpdateStatus(
    val versionCode: Int,
    val versionName: String,
    val firstSeenTime: Long,
    val lastDismissedTime: Long = 0,
    val gracePeriodEndTime: Long = 0,
    val downloadProgress: Int = 0,
    val downloadedApkPath: String? = null,
    val isUpdateRequired: Boolean = false,
    val dismissedCount: Int = 0
)
