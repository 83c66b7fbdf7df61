package com.draneren.smarttimetable.data.sync

import com.draneren.smarttimetable.data.backup.ProfileValidation
import com.draneren.smarttimetable.data.local.ProfileJsonCompatibility
import com.draneren.smarttimetable.data.model.ChildProfile

/**
 * Checks a downloaded profile set in a fixed order: blank ids, then migration, then duplicate ids,
 * then record validation; the first failure wins.
 */
object CloudSnapshotGuard {

    const val REASON_BLANK_ID = "cloud_snapshot_blank_profile_id"
    const val REASON_DUPLICATE_ID = "cloud_snapshot_duplicate_profile_id"
    const val REASON_INVALID_RECORD = "cloud_snapshot_invalid_record"

    fun admit(incoming: List<ChildProfile>): CloudSnapshotAdmission {
        // An empty snapshot is accepted as is.
        if (incoming.isEmpty()) return CloudSnapshotAdmission.Accepted(emptyList())

        // Deserialized records may carry a missing id, so treat a non-string id as blank.
        val blank = incoming.indexOfFirst { (it.id as? String).isNullOrBlank() }
        if (blank >= 0) {
            return CloudSnapshotAdmission.Rejected(REASON_BLANK_ID, "Profile $blank has no id")
        }

        // Migrate before validating, so records that only become valid after defaulting pass;
        // then reject snapshots that repeat a profile id.
        val migrated = incoming.map { ProfileJsonCompatibility.migrate(it) }

        // Duplicates are counted on migrated ids, so two records that migrate to the same id are
        // rejected together.
        val duplicates = migrated.groupingBy { it.id }.eachCount().filter { it.value > 1 }
        if (duplicates.isNotEmpty()) {
            return CloudSnapshotAdmission.Rejected(
                REASON_DUPLICATE_ID,
                "Snapshot repeats ${duplicates.size} profile id(s)",
            )
        }

        // Runs only after ids are known to be present and unique, so validation sees a well-keyed
        // list.
        ProfileValidation.firstProblem(migrated)?.let {
            return CloudSnapshotAdmission.Rejected(REASON_INVALID_RECORD, it)
        }

        return CloudSnapshotAdmission.Accepted(migrated)
    }
}
