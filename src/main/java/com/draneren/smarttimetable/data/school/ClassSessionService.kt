package com.draneren.smarttimetable.data.school

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.model.ClassSessionStatus
import com.draneren.smarttimetable.data.schedule.WeeklyIntervals
import com.draneren.smarttimetable.util.Conflict
import com.draneren.smarttimetable.util.ConflictDetector

/**
 * The class-session review lifecycle: a child proposes a class, a parent
 * approves it, sends it back or cancels it.
 *
 * A [ClassSession] is canonical. When it is approved it gets an [Activity]
 * mirror in the profile's activities, a school period linked to the session
 * through its deterministic mirror id.
 *
 * Only [ClassSessionStatus.APPROVED] sessions get a mirror written by
 * [reconcileApprovedMirrors]. Class days and school hours are enforced on
 * every write; overlap on approval is rejected unless the caller forces it.
 */
object ClassSessionService {

    private val detector = ConflictDetector()

    /**
     * What the caller supplies to propose or amend a class.
     *
     * Deliberately not a [ClassSession]: the caller does not name ids, status,
     * timestamps or the mirror link. Those are set by the service.
     */
    data class Draft(
        val title: String,
        val subjectId: String? = null,
        val subjectName: String? = null,
        val room: String? = null,
        val dayOfWeek: Int,
        val startHour: Int,
        val startMinute: Int,
        val endHour: Int,
        val endMinute: Int,
    ) {
        // Minutes since midnight: 8:30 gives 510, 15:15 gives 915.
        fun startMinutes() = startHour * 60 + startMinute
        fun endMinutes() = endHour * 60 + endMinute
    }

    sealed interface Outcome {
        /** @property changed false when the call was a no-op, e.g. re-saving an unchanged proposal. */
        data class Success(
            val profile: ChildProfile,
            val session: ClassSession,
            val changed: Boolean,
            /** Every session a multi-class proposal produced. By default a
             *  single item, which is [session]. */
            val sessions: List<ClassSession> = listOf(session),
        ) : Outcome

        data class Rejected(
            val reason: Reason,
            /** Filled when [reason] is [Reason.CONFLICTS]. */
            val conflicts: List<Conflict> = emptyList(),
            /** The offending day, for the day-shaped reasons. */
            val dayOfWeek: Int? = null,
        ) : Outcome
    }

    enum class Reason {
        /** The draft or the requested days are not valid. */
        INVALID_INPUT,

        /** The session does not exist, or was cancelled. */
        SESSION_NOT_FOUND,

        /** The session is not in a state the action applies to. */
        INVALID_TRANSITION,

        /** Classes may not sit on this day. */
        NOT_A_CLASS_DAY,

        /** The school setup does not have school on this day. */
        NOT_A_SCHOOL_DAY,

        /** The class does not fit inside the day's school hours. */
        OUTSIDE_SCHOOL_HOURS,

        /** Approval would overlap something and the caller did not confirm it. */
        CONFLICTS,

        /** Stored rows disagree with each other, e.g. duplicate ids. */
        INVALID_STORED_DATA,
    }

    // ── Child path: propose ────────────────────────────────────────────

    /**
     * Records a class as awaiting approval.
     *
     * Without [sessionId] a new class is proposed; otherwise the live session
     * with that id is revised and set back to awaiting approval.
     */
    fun submitProposal(
        profile: ChildProfile,
        draft: Draft,
        sessionId: String? = null,
        proposedByChild: Boolean = true,
    ): Outcome {
        // A new class goes through the multi-day path with a single day.
        if (sessionId == null) {
            return submitProposals(profile, draft, listOf(draft.dayOfWeek), proposedByChild)
        }

        // A revision goes through the same checks as a new proposal (normalization, class day,
        // stored-data validation, school hours) before the target session is even looked up.
        val clean = normalize(draft) ?: return Outcome.Rejected(Reason.INVALID_INPUT)
        if (!ClassSession.isClassDay(clean.dayOfWeek)) {
            return Outcome.Rejected(Reason.NOT_A_CLASS_DAY)
        }
        validate(profile)?.let { return it }
        schoolHoursRejection(profile, clean.dayOfWeek, clean.startMinutes(), clean.endMinutes())
            ?.let { return it }

        val sessions = profile.classSessions.orEmpty()
        // Cancelled sessions are invisible to revision. Reusing the id of a soft-deleted session
        // gives SESSION_NOT_FOUND.
        val index = sessions.indexOfFirst { it.id == sessionId && it.deletedAt == null }
            .takeIf { it >= 0 } ?: return Outcome.Rejected(Reason.SESSION_NOT_FOUND)

        val updated = sessions[index].copy(
            title = clean.title,
            subjectId = clean.subjectId,
            subjectName = clean.subjectName,
            room = clean.room,
            dayOfWeek = clean.dayOfWeek,
            startHour = clean.startHour,
            startMinute = clean.startMinute,
            endHour = clean.endHour,
            endMinute = clean.endMinute,
            status = ClassSessionStatus.AWAITING_APPROVAL,
            proposedByChild = proposedByChild,
        )
        // An unchanged revision is reported as no change.
        if (updated == sessions[index]) return Outcome.Success(profile, updated, changed = false)
        return Outcome.Success(profile.copy(classSessions = sessions.replacedAt(index, updated)), updated, changed = true)
    }

    /**
     * Records one class per requested day, each awaiting approval.
     *
     * Either every day is written or none is: the first day that fails a
     * check rejects the whole call.
     */
    fun submitProposals(
        profile: ChildProfile,
        draft: Draft,
        days: List<Int>,
        proposedByChild: Boolean = true,
    ): Outcome {
        // Duplicate days are collapsed, so asking for the same day twice writes one session.
        // Sorting fixes the order of the result, and the first sorted day becomes the session
        // reported in Success.session.
        val wanted = days.distinct().sorted()
        if (wanted.isEmpty()) return Outcome.Rejected(Reason.INVALID_INPUT)
        if (wanted.any { it !in ClassSession.DAYS_OF_WEEK }) {
            return Outcome.Rejected(Reason.INVALID_INPUT)
        }
        if (wanted.any { !ClassSession.isClassDay(it) }) {
            return Outcome.Rejected(Reason.NOT_A_CLASS_DAY)
        }

        // The draft is normalized once, with the first requested day standing in. Validity does
        // not depend on which day is used, and the loop below checks school hours for each day
        // separately.
        val clean = normalize(draft.copy(dayOfWeek = wanted.first()))
            ?: return Outcome.Rejected(Reason.INVALID_INPUT)
        validate(profile)?.let { return it }
        for (day in wanted) {
            schoolHoursRejection(profile, day, clean.startMinutes(), clean.endMinutes())
                ?.let { return it }
        }

        val sessions = profile.classSessions.orEmpty()
        val created = wanted.map { day ->
            ClassSession(
                title = clean.title,
                subjectId = clean.subjectId,
                subjectName = clean.subjectName,
                room = clean.room,
                dayOfWeek = day,
                startHour = clean.startHour,
                startMinute = clean.startMinute,
                endHour = clean.endHour,
                endMinute = clean.endMinute,
                proposedByChild = proposedByChild,
            )
        }

        // Refuse new ids that collide with each other, with an existing session
        // or, through their mirror id, with an existing activity.
        val existing = sessions.map { it.id }.toSet()
        val existingMirrors = profile.activities.map { it.id }.toSet()
        if (created.map { it.id }.toSet().size != created.size ||
            created.any { it.id in existing || it.activityId() in existingMirrors }
        ) {
            return Outcome.Rejected(Reason.INVALID_STORED_DATA)
        }

        return Outcome.Success(
            profile = profile.copy(classSessions = sessions + created),
            session = created.first(),
            changed = true,
            sessions = created,
        )
    }

    // ── Parent path: approve ───────────────────────────────────────────

    /**
     * Approves a pending class and writes its mirror into the timeline as a
     * school period.
     *
     * The mirror is upserted on the deterministic mirror id, so an existing
     * mirror is updated in place rather than duplicated.
     *
     * Overlap with other activities is returned as [Reason.CONFLICTS]; a call
     * with [force] saves it anyway.
     */
    fun approve(profile: ChildProfile, sessionId: String, force: Boolean = false): Outcome {
        validate(profile)?.let { return it }
        val sessions = profile.classSessions.orEmpty()
        val index = sessions.indexOfFirst { it.id == sessionId && it.deletedAt == null }
            .takeIf { it >= 0 } ?: return Outcome.Rejected(Reason.SESSION_NOT_FOUND)
        val session = sessions[index]
        if (session.status != ClassSessionStatus.AWAITING_APPROVAL) {
            return Outcome.Rejected(Reason.INVALID_TRANSITION)
        }
        // Approval checks the class day and school hours again, because the school setup or
        // envelopes may have changed since the proposal was made.
        if (!ClassSession.isClassDay(session.dayOfWeek)) {
            return Outcome.Rejected(Reason.NOT_A_CLASS_DAY)
        }
        schoolHoursRejection(profile, session.dayOfWeek, session.startMinutes(), session.endMinutes())
            ?.let { return it }

        val mirrorId = session.activityId()
        val existing = profile.activities.firstOrNull { it.id == mirrorId }
        val built = mirrorFor(session, existing)

        // Envelopes are left out so that a class inside school hours is not reported as a conflict
        // with the school block it sits in. Other class mirrors and non-school activities still
        // count.
        val others = profile.activities.filter { it.deletedAt == null && !isSchoolEnvelope(it) }
        // Passing the mirror's own id lets the detector skip the mirror already on the timeline,
        // so re-approving an edit does not conflict with its own earlier copy.
        val conflicts = detector.findConflicts(built, others, built.id)
        if (conflicts.isNotEmpty() && !force) {
            return Outcome.Rejected(Reason.CONFLICTS, conflicts)
        }

        val approved = session.copy(status = ClassSessionStatus.APPROVED)
        // The existing mirror is replaced in its own position, so its order in the list and any
        // fields the session does not own are kept.
        val activities = if (existing != null) {
            // The index is never -1 here: existing was found by the same id, and validate has
            // ruled out duplicate activity ids.
            val at = profile.activities.indexOfFirst { it.id == built.id }
            profile.activities.replacedAt(at, built)
        } else {
            profile.activities + built
        }
        return Outcome.Success(
            profile = profile.copy(
                activities = activities,
                classSessions = sessions.replacedAt(index, approved),
            ),
            session = approved,
            changed = true,
        )
    }

    // ── Parent path: send back / cancel ────────────────────────────────

    /**
     * Asks for a change instead of deciding. The timeline is left alone.
     */
    fun sendBack(profile: ChildProfile, sessionId: String): Outcome {
        validate(profile)?.let { return it }
        val sessions = profile.classSessions.orEmpty()
        val index = sessions.indexOfFirst { it.id == sessionId && it.deletedAt == null }
            .takeIf { it >= 0 } ?: return Outcome.Rejected(Reason.SESSION_NOT_FOUND)
        if (sessions[index].status != ClassSessionStatus.AWAITING_APPROVAL) {
            return Outcome.Rejected(Reason.INVALID_TRANSITION)
        }
        val sent = sessions[index].copy(status = ClassSessionStatus.NEEDS_CHANGES)
        return Outcome.Success(profile.copy(classSessions = sessions.replacedAt(index, sent)), sent, changed = true)
    }

    /**
     * Soft-deletes the session and its live mirror, if it has one.
     */
    fun cancel(profile: ChildProfile, sessionId: String): Outcome {
        validate(profile)?.let { return it }
        val sessions = profile.classSessions.orEmpty()
        val index = sessions.indexOfFirst { it.id == sessionId && it.deletedAt == null }
            .takeIf { it >= 0 } ?: return Outcome.Rejected(Reason.SESSION_NOT_FOUND)
        val target = sessions[index]
        // One timestamp is used for both the session and its mirror, so the two deletions carry
        // the same time.
        val now = System.currentTimeMillis()

        // Cancel works from any status, including APPROVED, and keeps the soft-deleted row rather
        // than removing it.
        val cancelled = target.copy(deletedAt = now)
        val mirrorId = target.activityId()
        // Only a live mirror gets a new deletedAt, so an already deleted mirror keeps its earlier
        // deletion time.
        val activities = profile.activities.map { activity ->
            if (activity.id == mirrorId && activity.deletedAt == null) {
                activity.copy(deletedAt = now)
            } else {
                activity
            }
        }
        return Outcome.Success(
            profile = profile.copy(
                activities = activities,
                classSessions = sessions.replacedAt(index, cancelled),
            ),
            session = cancelled,
            changed = true,
        )
    }

    // ── Queries ────────────────────────────────────────────────────────

    /** Live sessions awaiting approval, ordered by day, start time and id. */
    fun pendingReviews(profile: ChildProfile): List<ClassSession> =
        profile.classSessions.orEmpty()
            .filter { it.deletedAt == null && it.status == ClassSessionStatus.AWAITING_APPROVAL }
            .sortedWith(compareBy({ it.dayOfWeek }, { it.startMinutes() }, { it.id }))

    /**
     * True when a pending class is an edit of an already-approved one, i.e.
     * its mirror is already live on the timeline, rather than a first proposal.
     */
    fun isPendingEditOfApproved(profile: ChildProfile, session: ClassSession): Boolean {
        if (session.status != ClassSessionStatus.AWAITING_APPROVAL || session.deletedAt != null) {
            return false
        }
        return profile.activities.any { it.id == session.activityId() && it.deletedAt == null }
    }

    // ── School-setup reconciliation ────────────────────────────────────

    /**
     * Drops class mirrors that a live school envelope on the same day already
     * covers.
     */
    fun collapseClassesIntoSchool(activities: List<Activity>): List<Activity> {
        val envelopes = activities.filter {
            it.deletedAt == null && isSchoolEnvelope(it)
        }
        if (envelopes.isEmpty()) return activities
        // Only mirrors are dropped. Envelopes and all other activities stay, and deleted mirrors
        // are dropped too if they fit.
        return activities.filterNot { activity ->
            if (!ClassSession.isMirror(activity)) return@filterNot false
            envelopes.any { envelope ->
                envelope.dayOfWeek == activity.dayOfWeek &&
                    // Containment rather than overlap: a class half in and half
                    // out of school stays visible.
                    activity.startMinutes() >= envelope.startMinutes() &&
                    activity.endMinutes() <= envelope.endMinutes()
            }
        }
    }

    /**
     * True for a school block that is not a class mirror. A reserved setup id
     * counts only when it is the reserved id for the activity's own day.
     */
    fun isSchoolEnvelope(activity: Activity): Boolean {
        if (activity.category != Category.SCHOOL) return false
        if (ClassSession.isMirror(activity)) return false
        // A setup-reserved id counts as an envelope only on its own day. A reserved block whose
        // day does not match its id is not used as a school window, so classes cannot be fitted
        // into it.
        return !SchoolSetupReconciler.isReserved(activity.id) ||
            activity.id == SchoolSetupReconciler.reservedId(activity.dayOfWeek)
    }

    /** The live class periods inside an envelope, ordered by start time. */
    fun periodsInside(
        envelope: Activity,
        activities: List<Activity>,
    ): List<Activity> =
        activities
            .filter {
                it.deletedAt == null &&
                    ClassSession.isMirror(it) &&
                    contains(envelope, it)
            }
            .sortedBy { it.startHour * 60 + it.startMinute }

    /** Ids of the periods that overlap another period by more than zero minutes. */
    fun clashingPeriodIds(periods: List<Activity>): Set<String> {
        if (periods.size < 2) return emptySet()
        // A LinkedHashSet keeps ids in the order they were first found to clash.
        val clashing = LinkedHashSet<String>()
        for (i in periods.indices) {
            for (j in i + 1 until periods.size) {
                val a = periods[i]
                val b = periods[j]
                // Touching periods do not clash: one ending at 600 and the next starting at 600
                // overlap by zero minutes.
                if (WeeklyIntervals.overlapMinutes(a, b) > 0) {
                    clashing.add(a.id)
                    clashing.add(b.id)
                }
            }
        }
        return clashing
    }

    /**
     * Ids of the live sessions whose class period overlaps another live
     * session's period.
     */
    fun clashingSessionIds(sessions: List<ClassSession>): Set<String> {
        val live = sessions.filter { it.deletedAt == null }
        if (live.size < 2) return emptySet()
        // Mirrors are built fresh for every live session whatever its status, so pending proposals
        // are checked for clashes too. Each session's mirror id maps back to that session.
        val clashingActivityIds = clashingPeriodIds(live.map { mirrorFor(it, existing = null) })
        return live
            .filterTo(LinkedHashSet()) { it.activityId() in clashingActivityIds }
            .mapTo(LinkedHashSet()) { it.id }
    }

    /** Live class periods on one day, ordered by start time. */
    fun classPeriodsOn(activities: List<Activity>, dayOfWeek: Int): List<Activity> =
        activities
            .filter {
                it.deletedAt == null &&
                    ClassSession.isMirror(it) &&
                    it.dayOfWeek == dayOfWeek
            }
            .sortedBy { it.startHour * 60 + it.startMinute }

    private fun contains(outer: Activity, inner: Activity): Boolean =
        outer.dayOfWeek == inner.dayOfWeek &&
            inner.startMinutes() >= outer.startMinutes() &&
            inner.endMinutes() <= outer.endMinutes()

    /** Hides school envelopes that contain a live class period. */
    fun hideSupersededEnvelopes(activities: List<Activity>): List<Activity> {
        val periods = activities.filter { it.deletedAt == null && ClassSession.isMirror(it) }
        if (periods.isEmpty()) return activities
        // Deleted envelopes are dropped here as well when a live period fits inside them.
        // Containment needs the same day and a period wholly within the envelope's time.
        return activities.filterNot { candidate ->
            isSchoolEnvelope(candidate) && periods.any { contains(candidate, it) }
        }
    }

    // ── Internals ──────────────────────────────────────────────────────

    /** Trims text and turns blank optional fields into null. Null when the
     *  result is not a valid class. */
    private fun normalize(draft: Draft): Draft? {
        val title = draft.title.trim()
        val subjectId = draft.subjectId?.trim()?.takeIf { it.isNotEmpty() }
        val subjectName = draft.subjectName?.trim()?.takeIf { it.isNotEmpty() }
        val room = draft.room?.trim()?.takeIf { it.isNotEmpty() }
        val clean = draft.copy(
            title = title,
            subjectId = subjectId,
            subjectName = subjectName,
            room = room,
        )
        // Validity is judged by the model's own rule.
        val probe = ClassSession(
            title = clean.title,
            dayOfWeek = clean.dayOfWeek,
            startHour = clean.startHour,
            startMinute = clean.startMinute,
            endHour = clean.endHour,
            endMinute = clean.endMinute,
        )
        // The probe includes only title, day and times, so optional fields never affect validity.
        // A title that trims to blank is judged by isValid.
        return if (ClassSession.isValid(probe)) clean else null
    }

    /**
     * Null when the day is a school day and the class fits inside one of its
     * school windows; otherwise the reason, naming the day.
     */
    private fun schoolHoursRejection(
        profile: ChildProfile,
        dayOfWeek: Int,
        startMinutes: Int,
        endMinutes: Int,
    ): Outcome.Rejected? {
        // School days are checked before windows. Without that, the setup hours for a day with no
        // school would still give a window to fit into.
        if (dayOfWeek !in profile.schoolSetup.schoolDays) {
            return Outcome.Rejected(Reason.NOT_A_SCHOOL_DAY, dayOfWeek = dayOfWeek)
        }
        // A class has to fit wholly inside one window; it cannot span the gap between two. A class
        // at 700–800 with windows 480–720 and 780–900 is rejected.
        val fits = schoolWindows(profile, dayOfWeek).any { (start, end) ->
            startMinutes >= start && endMinutes <= end
        }
        return if (fits) null else Outcome.Rejected(Reason.OUTSIDE_SCHOOL_HOURS, dayOfWeek = dayOfWeek)
    }

    /**
     * Where school is on a day as a single bracket: from the first window's
     * start to the latest window end.
     */
    fun schoolWindow(profile: ChildProfile, dayOfWeek: Int): Pair<Int, Int> {
        val windows = schoolWindows(profile, dayOfWeek)
        // The result is the first window's start and the latest end across all windows. For
        // windows 480–720 and 780–900 it gives 480 to 900, which also covers the lunch gap.
        // first() throws on an empty list, but schoolWindows always returns at least one window.
        return windows.first().first to windows.maxOf { it.second }
    }

    /**
     * The windows a class may sit inside: every live school envelope on the
     * day, sorted by start, or the setup's hours for the day when there is none.
     */
    fun schoolWindows(profile: ChildProfile, dayOfWeek: Int): List<Pair<Int, Int>> {
        val envelopes = profile.activities
            .filter { it.deletedAt == null && it.dayOfWeek == dayOfWeek && isSchoolEnvelope(it) }
            .map { it.startMinutes() to it.endMinutes() }
            .sortedBy { it.first }
        // Live envelopes override the setup hours for the day, even if they are narrower or wider
        // than those hours.
        if (envelopes.isNotEmpty()) return envelopes

        val hours = profile.schoolSetup.getTimeForDay(dayOfWeek)
        return listOf(
            hours.startHour * 60 + hours.startMinute to
                (hours.endHour * 60 + hours.endMinute),
        )
    }

    /** True when a session is not on a school day or does not fit its school hours. */
    fun isOutsideSchoolHours(profile: ChildProfile, session: ClassSession): Boolean =
        schoolHoursRejection(profile, session.dayOfWeek, session.startMinutes(), session.endMinutes()) != null

    /**
     * Returns [profile] with every live approved session given its mirror.
     *
     * Only mirrors that are missing, keyed by the deterministic mirror id, are
     * added, so running it again changes nothing.
     */
    fun reconcileApprovedMirrors(profile: ChildProfile): ChildProfile {
        val approved = profile.classSessions.orEmpty().filter {
            it.deletedAt == null && it.status == ClassSessionStatus.APPROVED
        }
        if (approved.isEmpty()) return profile

        val taken = profile.activities.map { it.id }.toHashSet()
        // Missing means no activity of any kind has the id, deleted ones included. A soft-deleted
        // mirror is therefore not brought back, which keeps the call idempotent.
        val additions = approved
            .filterNot { it.activityId() in taken }
            .map { mirrorFor(it, existing = null) }

        return if (additions.isEmpty()) {
            profile
        } else {
            profile.copy(activities = profile.activities + additions)
        }
    }

    /**
     * The activity a session should be, given what is already on the timeline.
     *
     * [existing] is carried forward so fields the session does not own are
     * kept; everything the session does own is overwritten.
     */
    private fun mirrorFor(session: ClassSession, existing: Activity?): Activity {
        // A new mirror starts from the session's fields. An existing one keeps its own id and
        // anything not set in the copy below, such as deletedAt.
        val base = existing ?: Activity(
            id = session.activityId(),
            title = session.title,
            category = Category.SCHOOL,
            startHour = session.startHour,
            startMinute = session.startMinute,
            endHour = session.endHour,
            endMinute = session.endMinute,
            dayOfWeek = session.dayOfWeek,
        )
        return base.copy(
            title = session.title,
            category = Category.SCHOOL,
            subject = session.subjectName,
            startHour = session.startHour,
            startMinute = session.startMinute,
            endHour = session.endHour,
            endMinute = session.endMinute,
            dayOfWeek = session.dayOfWeek,
            // The shared anchor that ties the mirror to its session.
            recurringGroupId = session.ownershipGroupId(),
        )
    }

    /**
     * Guards stored data before the lifecycle writes over it: duplicate
     * session or activity ids, or a live session whose mirror id is taken by
     * an activity that is not its own school mirror, are rejected.
     */
    private fun validate(profile: ChildProfile): Outcome.Rejected? {
        val sessions = profile.classSessions.orEmpty()
        // Duplicate ids would leave indexOfFirst and replacedAt updating only the first match, so
        // they are refused before any write.
        if (sessions.map { it.id }.toSet().size != sessions.size) {
            return Outcome.Rejected(Reason.INVALID_STORED_DATA)
        }
        if (profile.activities.map { it.id }.toSet().size != profile.activities.size) {
            return Outcome.Rejected(Reason.INVALID_STORED_DATA)
        }
        // A live session's mirror id must not collide with an activity that is
        // not its own mirror; writing the mirror would overwrite that activity.
        // A cancelled session owns nothing, so it is exempt.
        sessions.filter { it.deletedAt == null }.forEach { session ->
            val collision = profile.activities.firstOrNull { it.id == session.activityId() }
            // Ownership is judged by category and by the shared ownership group, not by the id
            // alone. A SCHOOL activity with the mirror id but another group still blocks the
            // write.
            val ownedByThisSession =
                collision != null &&
                    collision.category == Category.SCHOOL &&
                    collision.recurringGroupId == session.ownershipGroupId()
            // The first collision stops the check, so the rejection does not say which session
            // caused it.
            if (collision != null && !ownedByThisSession) {
                return Outcome.Rejected(Reason.INVALID_STORED_DATA)
            }
        }
        return null
    }

    /**
     * This returns a new list and leaves the receiver unchanged. An index out of range throws.
     */
    private fun <T> List<T>.replacedAt(index: Int, value: T): List<T> =
        toMutableList().also { it[index] = value }
}
