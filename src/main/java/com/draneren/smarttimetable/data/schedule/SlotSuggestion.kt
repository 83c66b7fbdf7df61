package com.draneren.smarttimetable.data.schedule

import java.util.Locale

/** A suggested free slot on [date], in minutes of the day. */
data class SlotSuggestion(
    val date: String,
    val startMinutes: Int,
    val endMinutes: Int,
    /** 1=Monday … 7=Sunday */
    val dayOfWeek: Int,
    val reason: SlotReason,
) {
    /**
     * Locale.US keeps ASCII digits. 545 gives "09:05", and an end of 1440 gives "24:00".
     */
    fun startLabel(): String =
        String.format(Locale.US, "%02d:%02d", startMinutes / 60, startMinutes % 60)

    fun endLabel(): String =
        String.format(Locale.US, "%02d:%02d", endMinutes / 60, endMinutes % 60)
}
