package com.draneren.smarttimetable.util

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Strict ISO date parsing (YYYY-MM-DD) — no silent rollover of
 * invalid dates like 2026-02-30 into 2026-03-02.
 */
object IsoDate {
    /**
     * The regex rejects forms the parser would accept, such as single-digit months or extra
     * characters.
     */
    private val SHAPE = Regex("""\d{4}-\d{2}-\d{2}""")

    fun isValid(date: String): Boolean {
        if (!SHAPE.matches(date)) return false
        return try {
            // A new formatter per call is needed because SimpleDateFormat is not thread-safe.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            fmt.isLenient = false
            val parsed = fmt.parse(date) ?: return false
            // The round-trip comparison catches any remaining mismatch between the input and the
            // parsed date.
            fmt.format(parsed) == date
        } catch (_: Exception) {
            false
        }
    }
}
