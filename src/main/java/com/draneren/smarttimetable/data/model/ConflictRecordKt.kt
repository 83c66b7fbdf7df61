@file:JvmName("ConflictRecordKt")

package com.draneren.smarttimetable.data.model

/**
 * Only conflicts whose dismissedAt is still zero or less.
 */
val ChildProfile.openConflicts: List<ConflictRecord>
    get() = syncConflicts.filterNot(ConflictRecord::isDismissed)
