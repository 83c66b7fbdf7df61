package com.draneren.smarttimetable.data.model

/** The window of time of day the planner may schedule study within: minutes-from-midnight,
 *  0..1440. [startMinutes] = 420 is 7h00, [endMinutes] = 1200 is 20h00. */
data class PlanningWindow(
    val startMinutes: Int = DEFAULT_START,
    val endMinutes: Int = DEFAULT_END
) {
    /** A usable window: clamped to the day and end strictly after start, otherwise the
     *  default. */
    fun sanitized(): PlanningWindow {
        // Start stops at 1439 so that an end of 1440 can still be strictly after it.
        val start = startMinutes.coerceIn(0, 24 * 60 - 1)
        val end = endMinutes.coerceIn(0, 24 * 60)
        // A window that is empty or reversed after clamping, such as 600..600 or 900..300, gives
        // way to the full 7h00 to 20h00 default.
        return if (end > start) PlanningWindow(start, end) else PlanningWindow()
    }

    companion object {
        const val DEFAULT_START = 7 * 60   // 07:00
        const val DEFAULT_END = 20 * 60    // 20:00

        /** Sanitized window for a possibly unset value (null → default). */
        fun resolve(window: PlanningWindow?): PlanningWindow = (window ?: PlanningWindow()).sanitized()
    }
}
