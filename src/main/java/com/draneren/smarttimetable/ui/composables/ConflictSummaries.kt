package com.draneren.smarttimetable.ui.composables

import com.draneren.smarttimetable.data.model.ConflictRecord
import com.draneren.smarttimetable.data.model.Task
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gives a kept conflict the plain-language shape the conflict review shows.
 *
 * The stored payload is the losing side's entity row: camelCase columns,
 * start/end hour and minute columns, day-of-week as 1..7 (Monday first). For
 * the whole-profile kind the stored side is a whole snapshot instead.
 *
 * Everything here is pure: values come in, plain data comes out. Translation is
 * passed in as a function so this file never reaches for Android's `R`.
 */
object ConflictSummaries {

    /** Columns the review never shows: identity and sync bookkeeping. */
    internal val BOOKKEEPING = setOf(
        "id", "revisionCounter", "revisionDeviceId", "updatedAt",
        "recurringGroupId", "recurrenceSeriesId", "schemaVersion",
    )

    /** Columns that point INTO another entity's payload — never rendered raw. */
    private val REFERENCES = setOf("followUpOf")

    /**
     * The section heading for each conflict kind. The values are
     * string-resource keys; this class stays free of `R`.
     */
    internal val SECTION_KEYS: Map<String, String> = mapOf(
        "activity" to "stats_activities",
        "task" to "tasks_title",
        "chore" to "chores_title",
        "grade" to "academic_grades",
        "exam" to "academic_exams",
        "project" to "tasks_projects",
        "appointment" to "appointments_title",
        "class_session" to "nav_school",
        "institution" to "academic_institution",
        "subject" to "academic_subjects",
        "school_year" to "academic_school_year",
        "profile" to "profiles_title",
    )

    fun sectionKey(entityType: String): String? = SECTION_KEYS[entityType]

    /**
     * Column name -> label string-resource key. Paired hour/minute columns are
     * folded into one `...Time` column before this is consulted.
     */
    internal val LABEL_KEYS: Map<String, String> = mapOf(
        "title" to "profiles_name_label",
        "name" to "profiles_name_label",
        "status" to "tasks_status",
        "dayOfWeek" to "activity_day",
        "startTime" to "chores_time",
        "endTime" to "class_field_end",
        "difficulty" to "chores_difficulty",
        "reward.stars" to "chores_reward_stars",
        "reward.moneyAmount" to "chores_reward_money",
        "reward.privilegeMinutes" to "chores_reward_privilege",
        "reward.privilegeLabel" to "chores_reward_privilege",
        "starsReward" to "tasks_stars_reward",
        "completedDate" to "tasks_completed",
        "isCompleted" to "tasks_completed",
        "reminderEnabled" to "activity_reminder",
        "remindersEnabled" to "task_reminders",
        "approvalModeOverride" to "chores_approval",
        "awaitingApproval" to "chores_awaiting",
        "dueDate" to "task_deadline",
        "priority" to "task_priority",
        "estimateMinutes" to "task_estimate",
        "outcome" to "tasks_outcome_title",
        "notes" to "activity_notes",
        "category" to "activity_category_label",
        "subject" to "academic_subject",
        "age" to "profiles_age_label",
        "deletedAt" to "status_deleted",
    )

    /**
     * Status-shaped strings, as key names the caller resolves itself: chore
     * lifecycle states, task statuses, and the difficulty band.
     */
    internal val VALUE_KEYS: Map<String, String> = mapOf(
        "PENDING" to "tasks_pending",
        "AWAITING_APPROVAL" to "chores_awaiting",
        "APPROVED" to "chores_done",
        "MISSED" to "chores_missed",
        "todo" to "tasks_status_todo",
        "in_progress" to "tasks_status_in_progress",
        "done" to "tasks_status_done",
        "EASY" to "chores_difficulty_easy",
        "MEDIUM" to "chores_difficulty_medium",
        "HARD" to "chores_difficulty_hard",
    )

    // Indexed 0..6, Monday first.
    internal val DAY_KEYS = listOf(
        "day_monday", "day_tuesday", "day_wednesday", "day_thursday",
        "day_friday", "day_saturday", "day_sunday",
    )

    /** Task priority ordinal -> label key. */
    internal val PRIORITY_KEYS = mapOf(
        0 to "priority_normal",
        1 to "priority_high",
        2 to "priority_low",
    )

    /** Above this, a number in an `...At` column is read as epoch millis. */
    private const val EPOCH_MILLIS_FLOOR = 100_000_000_000L

    /** Longer than this a text value is cut. */
    private const val MAX_TEXT = 120

    private const val NONE = "—"

    /** A word that looks like an identifier (`MISSED_CHECK_IN`), never English. */
    private val ENUM_NAME = Regex("[A-Z][A-Z0-9_]*")

    /**
     * The row this device currently holds under the conflict's id, or null when
     * it has no such row.
     */
    fun currentEntity(record: ConflictRecord, profile: JsonObject): JsonObject? {
        if (record.entityType == "profile") {
            // A whole-profile conflict matches only when the snapshot's own id is the conflict's
            // id.
            return profile.takeIf { it.str("id") == record.entityId }
        }
        // Every array member of the profile is searched in entry order and the first object whose
        // id matches wins, whatever list it sits in.
        return profile.entrySet()
            .filter { it.value.isJsonArray }
            .flatMap { it.value.asJsonArray }
            .firstNotNullOfOrNull { element ->
                element.takeIf { it.isJsonObject && it.asJsonObject.str("id") == record.entityId }
                    ?.asJsonObject
            }
    }

    fun summarize(
        record: ConflictRecord,
        current: JsonObject?,
        str: (String) -> String,
    ): ConflictSummary {
        // A payload that fails to parse, or parses to anything but an object, yields UNREADABLE
        // with no title and no changes; nothing below runs on it.
        val payload = runCatching { JsonParser.parseString(record.payloadJson) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return ConflictSummary(name = null, state = ConflictSummary.State.UNREADABLE)

        val title = (payload.str("title") ?: payload.str("name"))?.takeIf { it.isNotBlank() }

        // Gone: no current row, or the current row is deleted while the kept
        // side is not. A row deleted on both devices still compares.
        if (current == null || (isSet(current["deletedAt"]) && !isSet(payload["deletedAt"]))) {
            return ConflictSummary(name = title, state = ConflictSummary.State.GONE)
        }

        val theirs = flatten(payload)
        val ours = flatten(current)
        // For a whole-profile conflict only the kept snapshot's own fields are listed.
        val fields = if (record.entityType == "profile") theirs.keys else theirs.keys + ours.keys

        val changes = fields.asSequence()
            .filterNot { it in BOOKKEEPING }
            .filterNot { comparable(it, theirs[it]) == comparable(it, ours[it]) }
            .map { field -> change(field, theirs[field], ours[field], str) }
            .toList()

        return ConflictSummary(
            name = title,
            state = if (changes.isEmpty()) ConflictSummary.State.SAME else ConflictSummary.State.CHANGED,
            changes = changes,
        )
    }

    /**
     * Top-level members as a flat map: nested objects are spread into
     * `key.member` entries, so the diff can name which reward member changed
     * rather than rendering a whole blob. Paired `...Hour`/`...Minute` columns
     * become one `...Time` value; the minute half is consumed, not shown raw.
     */
    private fun flatten(obj: JsonObject): Map<String, JsonElement> {
        val flat = mutableMapOf<String, JsonElement>()
        for ((key, value) in obj.entrySet()) {
            when {
                value.isJsonObject -> value.asJsonObject.entrySet().forEach { (sub, v) -> flat["$key.$sub"] = v }
                else -> flat[key] = value
            }
        }

        val out = LinkedHashMap<String, JsonElement>()
        for ((key, value) in flat) {
            val stem = key.removeSuffix("Hour").removeSuffix("Minute")
            // Both halves must be present for a pair: "startHour" alone stays raw under its own
            // name. A key ending in neither suffix leaves stem equal to key and is never paired.
            val paired = stem != key && flat.containsKey(stem + "Hour") && flat.containsKey(stem + "Minute")
            when {
                !paired -> out[key] = value
                // Only the hour half writes the time, so the pair yields one "...Time" entry
                // whichever half iterates first; e.g. startHour 9 and startMinute 5 become
                // "09:05".
                key.endsWith("Hour") -> out[stem + "Time"] = clock(flat.getValue(key), flat.getValue(stem + "Minute"))
                else -> Unit // the minute half of the pair already became the time
            }
        }
        return out
    }

    private fun clock(hour: JsonElement, minute: JsonElement): JsonElement {
        val h = hour.num?.toInt()
        val m = minute.num?.toInt()
        // A non-numeric half falls back to the raw JSON text of both halves, so a null minute
        // shows as "9:null" rather than failing.
        val text = if (h == null || m == null) "$hour:$minute" else "%02d:%02d".format(Locale.US, h, m)
        return JsonPrimitive(text)
    }

    /**
     * Value for the comparison only: treats the ways of saying "nothing"
     * (absent, null, zero, false, empty) as one, so a column the kept side never
     * wrote is not invented as a change.
     */
    private fun comparable(field: String, value: JsonElement?): Any? = when {
        value == null || value.isJsonNull -> null
        // Boolean, not a number: the column is Long millis.
        field == "deletedAt" -> if (isSet(value)) true else null
        value.isJsonArray && value.asJsonArray.size() == 0 -> null
        value.isJsonPrimitive -> {
            val p = value.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean.takeIf { it }
                // Numbers compare as Double, so 3 and 3.0 match while 0 in any form counts as
                // nothing.
                p.isNumber -> p.asDouble.takeIf { it != 0.0 }
                else -> p.asString.takeIf { it.isNotEmpty() }
            }
        }
        else -> value
    }

    /** One changed field as a label with the kept and current values. */
    private fun change(
        field: String,
        theirs: JsonElement?,
        ours: JsonElement?,
        translate: (String) -> String,
    ): ConflictSummary.Change {
        val label = LABEL_KEYS[field]?.let(translate) ?: readable(field.substringAfterLast('.'))
        // Ids, references and non-empty nested structures are never rendered; the review only says
        // the field changed and gives no current value.
        val opaque = field.endsWith("Id") || field.endsWith("Ids") || field in REFERENCES ||
            isStructure(theirs) || isStructure(ours)
        return if (opaque) {
            ConflictSummary.Change(label, translate("conflicts_changed"), null)
        } else {
            ConflictSummary.Change(label, value(field, theirs, translate), value(field, ours, translate))
        }
    }

    /** Renders one value, clipped or humanized for display. */
    private fun value(field: String, element: JsonElement?, translate: (String) -> String): String {
        if (field == "deletedAt") {
            return translate(if (isSet(element)) "common_yes" else "common_no")
        }
        if (element == null || element.isJsonNull) return NONE
        if (!element.isJsonPrimitive) return NONE
        val p = element.asJsonPrimitive
        return when {
            p.isBoolean -> translate(if (p.asBoolean) "common_yes" else "common_no")
            p.isNumber -> number(field, p.asNumber, translate)
            else -> text(field, p.asString, translate)
        }
    }

    private fun number(field: String, n: Number, translate: (String) -> String): String = when {
        // An out-of-range day such as 0 or 8 falls back to the plain number instead of a day name.
        field == "dayOfWeek" -> dayKeys(n.toInt())?.let(translate) ?: plain(n)
        field == "priority" -> PRIORITY_KEYS[n.toInt()]?.let(translate) ?: plain(n)
        field == "estimateMinutes" -> Task.formatEstimate(n.toInt()).ifEmpty { NONE }
        // Smaller values, such as seconds or a zero, show as the dash rather than a misleading
        // date near the epoch.
        field.endsWith("At") -> if (n.toLong() > EPOCH_MILLIS_FLOOR) dateTime(n.toLong()) else NONE
        else -> plain(n)
    }

    /** 1..7 as Monday..Sunday. */
    private fun dayKeys(value: Int): String? = DAY_KEYS.getOrNull(value - 1)

    private fun text(field: String, raw: String, translate: (String) -> String): String {
        if (raw.isEmpty()) return NONE
        VALUE_KEYS[raw]?.let { return translate(it) }
        // A category with no matching "cat_" translation falls through, because translated treats
        // an echoed key as missing.
        if (field == "category") translated("cat_${raw.lowercase(Locale.US)}", translate)?.let { return it }
        // Only all-caps identifier words get sentence case, e.g. "MISSED_CHECK_IN" becomes "Missed
        // check in"; mixed-case text is left as typed.
        if (ENUM_NAME.matches(raw)) return sentence(raw.replace('_', ' '))
        // Text over 120 characters keeps its first 120 and gains an ellipsis.
        return if (raw.length > MAX_TEXT) raw.take(MAX_TEXT) + "…" else raw
    }

    /** snake_case or camelCase -> "Label", for fields with no label key. */
    internal fun readable(field: String): String {
        // A field named exactly "Id" or "Ids" would strip to nothing, so the original name is
        // kept.
        val words = field.removeSuffix("Ids").removeSuffix("Id").ifEmpty { field }
        return sentence(words.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").replace('_', ' '))
    }

    private fun sentence(words: String): String = words.lowercase(Locale.US)
        .replaceFirstChar { it.titlecase(Locale.US) }

    /** The translation of [key], or null when there is none. */
    private fun translated(key: String, translate: (String) -> String): String? =
        translate(key).takeIf { it != key }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; it formats in the
     * device's default time zone.
     */
    private fun dateTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(millis))

    private fun plain(n: Number): String {
        val d = n.toDouble()
        // Whole values print without ".0"; at 1e15 and above the Long form is skipped and the
        // Double form is used.
        return if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e15) {
            d.toLong().toString()
        } else {
            d.toString()
        }
    }

    /** Present and non-zero. */
    private fun isSet(value: JsonElement?): Boolean = value?.num?.toDouble()?.let { it != 0.0 } ?: false

    private fun isStructure(value: JsonElement?): Boolean =
        value != null && (value.isJsonObject || value.isJsonArray && value.asJsonArray.size() > 0)

    private val JsonElement.num: Number?
        get() = takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asNumber

    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
}
