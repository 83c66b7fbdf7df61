package com.draneren.smarttimetable.data.backup

import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.sync.SyncMerge

/** Validates and merges a backup against the current data. */
object RestoreService {

    fun restore(local: List<ChildProfile>, incoming: List<ChildProfile>): RestoreResult {
        // An empty backup is refused outright rather than merged, so a restore can never reduce to
        // a no-op that looks successful.
        if (incoming.isEmpty()) {
            return RestoreResult.Failure("The backup contains no profiles")
        }
        // Reject the whole backup rather than silently drop a profile without an id.
        if (incoming.any { it.id.isBlank() }) {
            return RestoreResult.Failure("The backup contains a profile with no id")
        }
        // Profiles are merged by id, so a repeated id cannot be restored safely.
        val duplicateIds = incoming.groupingBy { it.id }.eachCount().filterValues { it > 1 }
        if (duplicateIds.isNotEmpty()) {
            return RestoreResult.Failure(
                "The backup repeats ${duplicateIds.size} profile id(s); it cannot be restored safely"
            )
        }
        // Structural checks run only after the id checks, so a failure here always refers to a
        // backup with unique, non-blank ids.
        ProfileValidation.firstProblem(incoming)?.let { problem ->
            return RestoreResult.Failure("The backup contains invalid data — $problem")
        }
        // The merge stamps the current wall-clock time, so the same backup restored twice can give
        // different bookkeeping times.
        val merged = SyncMerge.mergeAccounts(
            local = local,
            remote = incoming,
            capturedAt = System.currentTimeMillis(),
        )
        // incomingCount is the backup's profile count, not the size of the merged list.
        return RestoreResult.Success(profiles = merged, incomingCount = incoming.size)
    }
}
