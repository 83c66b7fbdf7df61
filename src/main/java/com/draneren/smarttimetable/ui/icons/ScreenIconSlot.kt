/*
 * Enumerates the app's screen header surfaces, each carrying a dotted "screen." string id as its
 * lookup key; ScreenIconCatalog.classic maps all 19 entries to a classic emoji glyph.
 */
package com.draneren.smarttimetable.ui.icons

/**
 * Identifies one screen header surface in the app.
 *
 * [id] is the slot's lookup key.
 */
enum class ScreenIconSlot(val id: String) {
    /**
     * A new entry also needs a glyph in ScreenIconCatalog.classic, or ScreenIconCatalog.glyph
     * returns null for it.
     */
    DASHBOARD("screen.dashboard"),
    WEEKLY("screen.weekly"),
    TASKS("screen.tasks"),
    FOCUS("screen.focus"),
    SETTINGS("screen.settings"),
    ACADEMICS("screen.academics"),
    ACTIVITY_EDITOR("screen.activity_editor"),
    APPOINTMENTS("screen.appointments"),
    CHORES("screen.chores"),
    DAILY("screen.daily"),
    PROFILES("screen.profiles"),
    CLASS_TIMETABLE("screen.class_timetable"),
    SCHOOL_SETUP("screen.school_setup"),
    ABOUT("screen.about"),
    DEVELOPER_INFO("screen.developer_info"),
    VERSION("screen.version"),
    STANDUP("screen.standup"),
    STATS("screen.stats"),
    TEMPLATES("screen.templates"),
}
