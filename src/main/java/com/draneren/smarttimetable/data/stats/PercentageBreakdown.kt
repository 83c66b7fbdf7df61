package com.draneren.smarttimetable.data.stats

/**
 * Floors each share, fills the remaining whole percentage points by largest
 * fractional remainder, then lifts non-empty items that ended at 0% to 1% by
 * taking a point from the largest share above 1. When the total is positive
 * the result adds up to 100 exactly; otherwise every share is 0.
 */
object PercentageBreakdown {
    fun allocate(values: List<Long>): List<Int> {
        // Negative values count as zero and never take a share.
        val safe = values.map { it.coerceAtLeast(0L) }
        val total = safe.sum()
        if (total <= 0L) return List(safe.size) { 0 }

        val exact = safe.map { it * 100.0 / total }
        val rounded = exact.map { Math.floor(it).toInt() }.toMutableList()
        var remaining = 100 - rounded.sum()

        if (remaining > 0) {
            // Equal remainders go to the larger raw value. For [1, 999] the floors are 0 and 99,
            // the leftover point goes to the second item (remainder 0.9), and the step below then
            // moves one point back, giving [1, 99].
            val byRemainder = exact.indices.sortedWith(
                compareByDescending<Int> { exact[it] - Math.floor(exact[it]) }
                    .thenByDescending { safe[it] },
            )
            var cursor = 0
            while (remaining > 0 && byRemainder.isNotEmpty()) {
                val index = byRemainder[cursor % byRemainder.size]
                rounded[index] += 1
                remaining -= 1
                cursor += 1
            }
        }

        // Preserve every visible non-zero share while keeping the total fixed.
        val missing = safe.indices.filter { safe[it] > 0L && rounded[it] == 0 }
        // If no share is above 1, the loop stops and the remaining non-empty items stay at 0%.
        for (index in missing) {
            val donor = rounded.indices
                .filter { it != index && rounded[it] > 1 }
                .maxByOrNull { rounded[it] } ?: break
            rounded[donor] -= 1
            rounded[index] = 1
        }
        return rounded
    }
}
