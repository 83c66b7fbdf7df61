package com.draneren.smarttimetable.data.backup

import com.draneren.smarttimetable.data.model.ChildProfile

/** The result of validating and merging an incoming backup. */
sealed class RestoreResult {
    /**
     * The incoming profiles merged with what was local.
     *
     * **The result is the whole account set, not the backup.**
     */
    data class Success(
        val profiles: List<ChildProfile>,
        val incomingCount: Int,
    ) : RestoreResult()

    /** The backup was refused; [reason] says why. */
    data class Failure(val reason: String) : RestoreResult()
}
