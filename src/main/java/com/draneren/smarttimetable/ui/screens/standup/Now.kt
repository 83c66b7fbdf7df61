package com.draneren.smarttimetable.ui.screens.standup

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** A snapshot of the current day, minute and date. */
internal data class Now(
    val dayOfWeek: Int,     // 1 = Monday .. 7 = Sunday
    val minuteOfDay: Int,   // local minutes since midnight
    val todayString: String // yyyy-MM-dd
) {
    companion object {
        fun read(): Now {
            val cal = Calendar.getInstance()
            // Calendar counts Sunday as 1 and Saturday as 7; Sunday becomes 7 and the rest shift
            // down one, so Monday is 1.
            val dow = when (val javaDow = cal.get(Calendar.DAY_OF_WEEK)) {
                Calendar.SUNDAY -> 7
                else -> javaDow - 1
            }
            // Ranges 0 to 1439; seconds are dropped, so 09:30:59 gives 570.
            val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            // Locale.US keeps the digits ASCII so the date string compares equal across device
            // locales.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
            return Now(dow, minute, date)
        }
    }
}
