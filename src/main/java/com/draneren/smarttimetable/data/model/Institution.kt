package com.draneren.smarttimetable.data.model

import java.util.UUID

/** An institution the student attends (school, tutoring centre, …).
 *
 *  [type] declares what kind of activity it is. Stored as one of the [TYPE_*] constants — see
 *  [resolvedType]/[isSchool]/[emoji] for how `null` and unknown values are treated, keeping this
 *  mapping in one place.
 *
 *  [gradingScale] is how results at THIS institution are read (see [GradingScales]), and
 *  [educationSystemId] ties it to an education system. Both are nullable, like [type]. */
data class Institution(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val type: String? = null,
    val gradingScale: String? = null,
    val educationSystemId: String? = null,
    // Revision metadata.
    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null
) {
    /** The effective type, defaulting unset rows to [TYPE_SCHOOL]. */
    fun resolvedType(): String = type ?: TYPE_SCHOOL

    /** True when the resolved type is [TYPE_SCHOOL]. */
    fun isSchool(): Boolean = resolvedType() == TYPE_SCHOOL

    /** Emoji for this type (unknown values get the [TYPE_SCHOOL] icon). */
    fun emoji(): String = when (resolvedType()) {
        // Only these five types get their own icon; school, null and any unrecognised stored value
        // fall through to the school icon, matching resolvedType.
        TYPE_TUTORING -> "📖"
        TYPE_MUSIC -> "🎹"
        TYPE_SPORT -> "⚽"
        TYPE_LANGUAGE -> "🗣️"
        TYPE_OTHER -> "🎯"
        else -> "🏫"
    }

    /**
     * These strings are the stored form of type, so renaming a value changes what existing rows
     * resolve to: an old value no longer listed renders as a school.
     */
    companion object {
        /**
         * Also the fallback for a null type, so rows saved without a type count as schools.
         */
        const val TYPE_SCHOOL = "school"
        const val TYPE_TUTORING = "tutoring"
        const val TYPE_MUSIC = "music"
        const val TYPE_SPORT = "sport"
        const val TYPE_LANGUAGE = "language"
        const val TYPE_OTHER = "other"

        /** All known types, in display order. Unknown values still resolve harmlessly
         *  (they render like a school) — see [resolvedType]. */
        val ALL_TYPES = listOf(TYPE_SCHOOL, TYPE_TUTORING, TYPE_MUSIC, TYPE_SPORT, TYPE_LANGUAGE, TYPE_OTHER)
    }
}
