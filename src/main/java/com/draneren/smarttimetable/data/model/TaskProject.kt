package com.draneren.smarttimetable.data.model

import java.util.UUID

/**
 * Project record; a fresh random UUID is the id unless one is given, and deletedAt stays null
 * until the project is deleted.
 */
data class TaskProject(
    val id: String = UUID.randomUUID().toString(),

    val name: String = "",

    /** Optional emoji; [displayEmoji] falls back to a folder when it is missing or blank. */
    val emoji: String? = null,

    val archived: Boolean = false,

    val completionBonusStars: Int = 0,

    val createdDate: String = "",

    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,

    val updatedAt: Long = 0L,

    val deletedAt: Long? = null
) {
    /**
     * A blank emoji such as "  " counts as missing, so the folder icon shows instead of empty
     * space.
     */
    fun displayEmoji(): String = emoji?.takeIf { it.isNotBlank() } ?: Task.PROJECT_DEFAULT_EMOJI
}
