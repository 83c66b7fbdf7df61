package com.draneren.smarttimetable.data.model

import java.util.Locale

/**
 * How each institution presents a result.
 *
 * [PERCENT] and [LETTER] are derived from the stored percentage; [TWENTY] divides by 5.
 */
object GradingScales {
    /** Marks out of 20 — the default. */
    const val TWENTY = "twenty"
    /** Plain percentage, e.g. 78%. */
    const val PERCENT = "percent"
    /** A–F letter grades. */
    const val LETTER = "letter"

    /** The options, in the order they're offered. */
    val ALL = listOf(TWENTY, PERCENT, LETTER)

    /**
     * Format [pct] (a percentage) for [scale]. [locale] controls the decimal separator —
     * [Locale.ROOT] yields the machine form (`/20`, `%`).
     */
    fun format(scale: String?, pct: Double, locale: Locale = Locale.ROOT): String = when (scale) {
        // Rounded to whole percent, so 77.5 may print as "78%".
        PERCENT -> String.format(locale, "%.0f%%", pct)
        LETTER -> letterFor(pct)
        else -> { // TWENTY (and any unknown value falls back to the default)
            // Twenty-point marks are the percentage over 5: 78% gives 15.6/20, 80% gives exactly
            // 16/20.
            val twenty = pct / 5.0
            // Whole marks drop the decimal, so 80% reads "16/20" rather than "16.0/20".
            if (twenty % 1.0 == 0.0) "${twenty.toInt()}/20" else String.format(locale, "%.1f/20", twenty)
        }
    }

    /**
     * Checks run from the top band down, so the first threshold met wins; 89.9 is a B and anything
     * under 50 is an F.
     */
    fun letterFor(pct: Double): String = when {
        pct >= 90 -> "A"
        pct >= 80 -> "B"
        pct >= 70 -> "C"
        pct >= 60 -> "D"
        pct >= 50 -> "E"
        else -> "F"
    }
}
