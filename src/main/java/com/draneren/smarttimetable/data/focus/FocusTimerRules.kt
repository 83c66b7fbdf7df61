/*
 * Stateless rules for a focus timer: addLap returns a new list with a 1-based index, and each
 * count-up helper treats a target of zero or less as no target.
 */
package com.draneren.smarttimetable.data.focus

object FocusTimerRules {

    data class Lap(val index: Int, val totalMillis: Long, val splitMillis: Long)

    /** Appends a lap. Negative elapsed times are ignored; split is the distance from the previous lap, never negative. */
    fun addLap(existing: List<Lap>, elapsedMillis: Long): List<Lap> {
        if (elapsedMillis < 0L) return existing
        val lastTotal = existing.lastOrNull()?.totalMillis ?: 0L
        /**
         * Example: last total 60000 and elapsed 45000 give split 0, not -15000; the first lap's
         * split equals its total.
         */
        val split = (elapsedMillis - lastTotal).coerceAtLeast(0L)
        return existing + Lap(existing.size + 1, elapsedMillis, split)
    }

    fun countUpFinished(elapsedMillis: Long, targetMillis: Long): Boolean =
        targetMillis > 0L && elapsedMillis >= targetMillis

    fun countUpDisplay(elapsedMillis: Long, targetMillis: Long): Long =
        if (targetMillis > 0L) elapsedMillis.coerceAtMost(targetMillis)
        else elapsedMillis

    fun progressTowards(elapsedMillis: Long, targetMillis: Long): Float =
        if (targetMillis <= 0L) 0f
        else (elapsedMillis.toFloat() / targetMillis).coerceIn(0f, 1f)
}
