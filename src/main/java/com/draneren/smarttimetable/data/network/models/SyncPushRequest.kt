/*
 * Bundles one device's child profiles for pushing to sync; baseVersion may be null.
 */
package com.draneren.smarttimetable.data.network.models

data class SyncPushRequest(
    val baseVersion: Int?,
    val deviceId: String,
    val profiles: List<com.draneren.smarttimetable.data.model.ChildProfile>
)
