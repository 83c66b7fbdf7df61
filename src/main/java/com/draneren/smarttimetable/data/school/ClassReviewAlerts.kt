package com.draneren.smarttimetable.data.school

import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.model.ClassSessionStatus

/**
 * Review notifications for child-proposed [ClassSession]s that are awaiting approval.
 *
 * These are non-blocking alerts: the alert can be dismissed while the session stays awaiting
 * approval. Each pending review is alerted once; the acknowledged set ([acknowledge]) keeps it from
 * repeating, and it alerts again only when a different session appears or a session is revised past
 * the state that was seen.
 *
 * Pure: computes which pending sessions to alert, and the new "notified" set to persist.
 */
object ClassReviewAlerts {

    /**
     * One pending session worth alerting on.
     *
     * @property isEditOfApproved true when the session still points at a live activity (an edit of an
     * already-approved block), false for a brand-new class.
     */
    data class Alert(
        val session: ClassSession,
        val isEditOfApproved: Boolean
    )

    /**
     * The reviews worth alerting now: child-proposed + [ClassSessionStatus.AWAITING_APPROVAL], not
     * soft-deleted, and not already notified at a state we've acknowledged.
     *
     * @param alreadyNotified sessionId → revisionCounter we last alerted at. A session whose current
     * revision exceeds that is new info and re-alerts; at-or-below means it was already seen. This is
     * the anti-spam memory ([acknowledge] fills it).
     */
    fun pending(profile: ChildProfile, alreadyNotified: Map<String, Long>): List<Alert> {
        /**
         * A null session list is treated as no sessions, so nothing alerts.
         */
        return (profile.classSessions ?: emptyList())
            .asSequence()
            .filter { it.deletedAt == null }
            .filter { it.status == ClassSessionStatus.AWAITING_APPROVAL }
            .filter { it.proposedByChild }
            .filter { session ->
                val seen = alreadyNotified[session.id]
                // Only a strictly higher revision re-alerts; an equal or lower counter stays
                // silent.
                seen == null || session.revisionCounter > seen
            }
            .sortedWith(compareBy({ it.dayOfWeek }, { it.startMinutes() }, { it.id }))
            .map { session ->
                // "Edit-of-approved" means the session still points at a live (not soft-deleted) activity.
                val activityId = session.activityId()
                // A soft-deleted activity counts as absent, so the alert reads as a new class.
                val isEditOfApproved =
                    profile.activities.any { it.id == activityId && it.deletedAt == null }
                Alert(session, isEditOfApproved)
            }
            .toList()
    }

    /**
     * Fold the alerts just shown into the notified set, so the same pendency never pings again.
     * Stores each session's current revisionCounter so a later revision re-arms the alert (see
     * [pending]).
     */
    fun acknowledge(alreadyNotified: Map<String, Long>, shown: List<Alert>): Map<String, Long> {
        val updated = alreadyNotified.toMutableMap()
        // Later entries for the same id overwrite earlier ones, so the last shown revision wins.
        for (a in shown) updated[a.session.id] = a.session.revisionCounter
        return updated
    }

    /**
     * Drop notified entries for sessions that no longer exist or are soft-deleted, so the memory
     * doesn't accumulate forever.
     */
    fun forget(alreadyNotified: Map<String, Long>, profile: ChildProfile): Map<String, Long> {
        // Soft-deleted sessions are dropped too, so if one is restored it alerts again.
        val liveIds = (profile.classSessions ?: emptyList()).filter { it.deletedAt == null }.map { it.id }.toSet()
        return alreadyNotified.filterKeys { it in liveIds }
    }

    /** The number of pending reviews, as counted by [ClassSessionService.pendingReviews]. */
    fun pendingCount(profile: ChildProfile): Int = ClassSessionService.pendingReviews(profile).size

    /**
     * Serialize the notified map for storage as a `Set<String>` of `"sessionId=counter"` entries.
     */
    fun encode(notified: Map<String, Long>): Set<String> =
        notified.map { (id, counter) -> "$id=$counter" }.toSet()

    /**
     * Parse the stored `Set<String>` back into the notified map. Malformed entries are skipped (never
     * throws). The counter parses as a Long to match [ClassSession.revisionCounter].
     */
    fun decode(stored: Set<String>): Map<String, Long> = stored.mapNotNull { entry ->
        val sep = entry.lastIndexOf('=')
        // Splitting at the last '=' lets an id itself contain '='; a leading '=' or a missing
        // separator gives an empty or absent id and is skipped.
        if (sep <= 0) return@mapNotNull null
        val id = entry.substring(0, sep)
        // A non-numeric counter drops only that entry.
        val counter = entry.substring(sep + 1).toLongOrNull() ?: return@mapNotNull null
        id to counter
    }.toMap()
}
