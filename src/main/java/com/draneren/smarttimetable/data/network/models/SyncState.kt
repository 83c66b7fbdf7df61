/*
 * Closed set of sync progress states, so a when expression over it can be exhaustive.
 */
package com.draneren.smarttimetable.data.network.models

sealed class SyncState {
    object Idle : SyncState()
    object Uploading : SyncState()
    object Downloading : SyncState()
    data class Complete(val message: String) : SyncState()
    data class Error(val message: String) : SyncState()
}
