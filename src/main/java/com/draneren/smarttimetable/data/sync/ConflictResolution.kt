package com.draneren.smarttimetable.data.sync

/**
 * The rule that decides which row version a push is allowed to build on.
 */
object ConflictResolution {

    /**
     * The row version a push may safely build on: non-null only when the row carries a real
     * (positive) version. Null means no usable base version.
     */
    fun usableBaseVersion(currentVersion: Int?): Int? =
        if (currentVersion != null && currentVersion > 0) currentVersion else null
}
