package com.draneren.smarttimetable.data.schedule

/**
 * A busy span of minutes. Strict overlap; half-open adjacency allowed.
 */
data class BusyInterval(val start: Int, val end: Int, val kind: BusyKind, val label: String) {
    val length: Int get() = end - start
    /**
     * Touching ends do not overlap: [540,600) and [600,660) share no minute.
     */
    fun overlaps(otherStart: Int, otherEnd: Int): Boolean = start < otherEnd && otherStart < end
}
