/*
 * Models one weekly class slot with review status and sync revision fields. The companion derives
 * prefixed ids that link a session to an Activity, recognises those linked Activities, and
 * validates title, day and time span.
 */
package com.draneren.smarttimetable.data.model

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class ClassSession(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    @SerializedName("subjectID")
    val subjectId: String? = null,
    val subjectName: String? = null,
    val room: String? = null,
    val dayOfWeek: Int,
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val status: ClassSessionStatus = ClassSessionStatus.AWAITING_APPROVAL,
    val proposedByChild: Boolean = true,
    val revisionCounter: Long = 0,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null
) {
    /**
     * Minutes since midnight, e.g. 8:30 gives 510; isValid compares these two values.
     */
    fun startMinutes(): Int = startHour * 60 + startMinute
    fun endMinutes(): Int = endHour * 60 + endMinute
    fun activityId(): String = activityIdFor(id)
    fun ownershipGroupId(): String = ownershipGroupIdFor(id)

    companion object {
        val DAYS_OF_WEEK = 1..7
        // Any day in DAYS_OF_WEEK is valid, but only 1 to 6 count as class days.
        val CLASS_DAYS = 1..6

        fun isClassDay(dayOfWeek: Int): Boolean = dayOfWeek in CLASS_DAYS

        fun activityIdFor(sessionId: String): String = "class_session_$sessionId"

        fun ownershipGroupIdFor(sessionId: String): String = "class-session:$sessionId"

        // Matches the prefix that ownershipGroupIdFor writes, so an Activity grouped under a
        // session's ownership id counts as its mirror.
        fun isMirror(activity: Activity): Boolean =
            activity.recurringGroupId?.startsWith("class-session:") == true

        // End must be strictly after start on the same day, so 23:00 to 00:30 or equal times fail.
        fun isValid(session: ClassSession): Boolean =
            session.title.isNotBlank() &&
                session.dayOfWeek in DAYS_OF_WEEK &&
                session.startHour in 0..23 &&
                session.startMinute in 0..59 &&
                session.endHour in 0..23 &&
                session.endMinute in 0..59 &&
                session.endMinutes() > session.startMinutes()
    }
}
