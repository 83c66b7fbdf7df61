package com.draneren.smarttimetable.ui.icons

/**
 * Classic emoji glyph assigned to each [ScreenIconSlot].
 *
 * The map covers every entry of [ScreenIconSlot].
 */
object ScreenIconCatalog {

    /** The classic glyph per screen-slot. Read-only and exhaustive. */
    val classic: Map<ScreenIconSlot, String> = mapOf(
        ScreenIconSlot.DASHBOARD to "🏠",
        ScreenIconSlot.WEEKLY to "📅",
        ScreenIconSlot.TASKS to "✅",
        ScreenIconSlot.FOCUS to "⏱️",
        ScreenIconSlot.SETTINGS to "⚙️",
        ScreenIconSlot.ACADEMICS to "🎓",
        ScreenIconSlot.ACTIVITY_EDITOR to "✏️",
        ScreenIconSlot.APPOINTMENTS to "🗓️",
        ScreenIconSlot.CHORES to "🧹",
        ScreenIconSlot.DAILY to "☀️",
        ScreenIconSlot.PROFILES to "👪",
        ScreenIconSlot.CLASS_TIMETABLE to "🏫",
        ScreenIconSlot.SCHOOL_SETUP to "🎒",
        ScreenIconSlot.ABOUT to "ℹ️",
        ScreenIconSlot.DEVELOPER_INFO to "🛠️",
        ScreenIconSlot.VERSION to "🏷️",
        ScreenIconSlot.STANDUP to "🗣️",
        ScreenIconSlot.STATS to "📊",
        ScreenIconSlot.TEMPLATES to "📋",
    )

    /**
     * The classic glyph for [slot], or null when [slot] is null.
     */
    fun glyph(slot: ScreenIconSlot?): String? = slot?.let { classic[it] }
}
