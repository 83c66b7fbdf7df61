package com.draneren.smarttimetable.ui.composables

/**
 * Summary of a conflict: its state and the changed fields.
 */
data class ConflictSummary(
    val name: String?,
    val state: State,
    val changes: List<Change> = emptyList()
) {
    /**
     * Each state decides the rest: CHANGED carries changes, the other states usually leave the
     * default empty list.
     */
    enum class State { CHANGED, SAME, GONE, UNREADABLE }

    /**
     * Other is the value being compared; current is null when this side has no value.
     */
    data class Change(
        val label: String,
        val other: String,
        val current: String?
    )
}
