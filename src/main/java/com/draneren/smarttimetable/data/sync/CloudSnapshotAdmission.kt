package com.draneren.smarttimetable.data.sync

import com.draneren.smarttimetable.data.model.ChildProfile

/**
 * The verdict on a profile set downloaded from the cloud.
 */
sealed class CloudSnapshotAdmission {
    /** The migrated profiles that passed every check. */
    data class Accepted(val profiles: List<ChildProfile>) : CloudSnapshotAdmission()

    /** A stable reason code plus a human-readable detail. */
    data class Rejected(val reasonCode: String, val detail: String) : CloudSnapshotAdmission()
}
