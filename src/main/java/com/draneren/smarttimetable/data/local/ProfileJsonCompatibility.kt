/*
 * Turns profile JSON, whether picked by the user or read back from local storage, into
 * ChildProfile objects ready for use. The text is parsed into a tree, the root is matched to one
 * of three accepted shapes, each element is checked to look like a profile, and Gson binds it
 * before migrate fills in defaults. migrate also makes the reward ledger the source of the star
 * total, adding an opening-balance row when the stored total and the ledger disagree. No state is
 * shared apart from one Gson instance, so calls can come in any order.
 */
package com.draneren.smarttimetable.data.local

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.ClassSessionStatus
import com.draneren.smarttimetable.data.model.ConflictRecord
import com.draneren.smarttimetable.data.model.Exam
import com.draneren.smarttimetable.data.model.Grade
import com.draneren.smarttimetable.data.model.LedgerType
import com.draneren.smarttimetable.data.model.OPENING_BALANCE_KEY
import com.draneren.smarttimetable.data.model.RewardLedgerEntry
import com.draneren.smarttimetable.data.model.SchoolSetup
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.model.deriveStarsFromLedger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.UUID

object ProfileJsonCompatibility {
    private val gson = Gson()

    /**
     * An empty list is an error here, so a chosen file with no profiles is rejected instead of
     * importing nothing.
     */
    fun parseProfiles(json: String): List<ChildProfile> = parseProfiles(json, allowEmpty = false)

    /**
     * For stored data, an empty array or an empty profiles array returns an empty list instead of
     * throwing.
     */
    internal fun parseStoredProfiles(json: String): List<ChildProfile> = parseProfiles(json, allowEmpty = true)

    private fun parseProfiles(json: String, allowEmpty: Boolean): List<ChildProfile> {
        // Malformed text makes the parser throw before any shape check runs.
        val root = JsonParser.parseString(json)

        // Three roots are accepted: a bare array, an object whose profiles field is an array, or a
        // single profile object.
        val profileElements = when {
            root.isJsonArray -> root.asJsonArray.toList()
            root.isJsonObject && root.asJsonObject.get("profiles")?.isJsonArray == true ->
                root.asJsonObject.getAsJsonArray("profiles").toList()
            // An object whose profiles field is not an array lands here and is treated as one
            // profile.
            root.isJsonObject -> listOf(root)
            else -> throw IllegalArgumentException("Unsupported timetable JSON format")
        }

        if (profileElements.isEmpty() && !allowEmpty) {
            throw IllegalArgumentException("No profiles found in the selected file")
        }

        return profileElements.mapIndexed { index, element ->
            parseProfile(index, element)
        }
    }

    private fun parseProfile(index: Int, element: JsonElement): ChildProfile {
        if (!element.isJsonObject) {
            // Positions are reported from 1, so a bad first element gives "Profile 1".
            throw IllegalArgumentException("Profile ${index + 1} is not a JSON object")
        }

        val objectValue = element.asJsonObject
        // Only the presence of both keys is checked, not their value types.
        val isLikelyProfile = objectValue.has("name") && objectValue.has("age")
        if (!isLikelyProfile) {
            throw IllegalArgumentException("The selected file is not a SmartTimetable profile or backup")
        }

        return migrate(gson.fromJson(element, ChildProfile::class.java))
    }

    // Gson can leave non-null Kotlin fields null, hence the safe casts below.
    @Suppress("UNCHECKED_CAST", "USELESS_CAST")
    fun migrate(profile: ChildProfile): ChildProfile {
        // The ledger is reconciled first because the new totalStars below is derived from it; a
        // negative stored total counts as zero.
        val migratedLedger = ensureOpeningBalance(
            ledger = (profile.ledger as? List<RewardLedgerEntry>).orEmpty(),
            storedTotal = profile.totalStars.coerceAtLeast(0),
        )

        // Derived from the ledger so a corrupt stored total cannot survive a
        // round-trip.
        return profile.copy(
            id = (profile.id as? String).orEmpty().ifBlank { UUID.randomUUID().toString() },
            name = (profile.name as? String).orEmpty().ifBlank { "Child" },
            schoolSetup = (profile.schoolSetup as? SchoolSetup) ?: SchoolSetup(),
            activities = (profile.activities as? List<Activity>).orEmpty(),
            tasks = (profile.tasks as? List<Task>).orEmpty(),
            chores = (profile.chores as? List<Chore>).orEmpty(),
            grades = (profile.grades as? List<Grade>).orEmpty(),
            exams = (profile.exams as? List<Exam>).orEmpty(),
            classSessions = profile.classSessions?.map { session ->
                session.copy(
                    id = (session.id as? String).orEmpty().ifBlank { UUID.randomUUID().toString() },
                    title = (session.title as? String).orEmpty(),
                    status = (session.status as? ClassSessionStatus) ?: ClassSessionStatus.AWAITING_APPROVAL
                )
            },
            ledger = migratedLedger,
            totalStars = deriveStarsFromLedger(migratedLedger).coerceAtLeast(0),
            rewardGoal = profile.rewardGoal.takeIf { it > 0 } ?: 20,
            rewardName = (profile.rewardName as? String).orEmpty().ifBlank { "Special Treat" },
            syncConflicts = (profile.syncConflicts as? List<ConflictRecord>).orEmpty()
        )
    }

    /**
     * Appends at most one correcting row so that a stored total from before the ledger is not
     * lost.
     */
    private fun ensureOpeningBalance(
        ledger: List<RewardLedgerEntry>,
        storedTotal: Int,
    ): List<RewardLedgerEntry> {
        // A profile that already has this row is returned unchanged, so repeated migrate calls
        // never add a second one.
        if (ledger.any { it.idempotencyKey == OPENING_BALANCE_KEY }) return ledger

        // For example, a stored total of 15 against a ledger total of 10 gives 5 and an EARNED
        // row; 0 against 8 gives -8 and a REDEEMED row with stars -8.
        val difference = storedTotal - deriveStarsFromLedger(ledger)
        // Matching totals need no row.
        if (difference == 0) return ledger

        return ledger + RewardLedgerEntry(
            type = if (difference >= 0) LedgerType.EARNED else LedgerType.REDEEMED,
            description = "Opening balance",
            stars = difference,
            // The row records no event day; the idempotency key identifies this migration row.
            date = "",
            idempotencyKey = OPENING_BALANCE_KEY,
        )
    }
}
