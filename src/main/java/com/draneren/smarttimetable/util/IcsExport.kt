package com.draneren.smarttimetable.util

import com.draneren.smarttimetable.data.model.ChildProfile
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Serializes a child profile to an RFC 5545 iCalendar document.
 *
 * Design notes:
 *
 * - **UID scheme.** `<kind>-<entityId>@smarttimetable.app`. Task **work blocks**
 *   use their own id and the kind `taskblock`.
 * - **SUMMARY prefixes** from [Labels] mark what kind of record an event is.
 * - **Times are floating** (no TZID / no Z suffix): "09:00" means 09:00 in the
 *   parent's local time, which is what they entered.
 * - **SEQUENCE = revisionCounter** (clamped to INT_MAX) and a **UTC
 *   LAST-MODIFIED**, so a subscribing client knows which copy is newer.
 *
 * Pure: no Android dependencies and no clock reads — callers pass stamps in, so
 * the same (profile, options) input always yields the same bytes.
 */
object IcsExport {

    /** Which record types to include. */
    data class Options(
        val includeTasks: Boolean = true,
        val includeAppointments: Boolean = true,
        val includeExams: Boolean = true,
    ) {
        fun nothingSelected(): Boolean = !includeTasks && !includeAppointments && !includeExams
    }

    /** Human-facing strings supplied by the caller. */
    data class Labels(
        /** `X-WR-CALNAME`. */
        val calendarName: String,
        /** Prefix for task deadlines. */
        val duePrefix: String,
        /** Prefix for task work blocks. */
        val workPrefix: String,
        /** Prefix for exams. */
        val examPrefix: String,
        /** Label preceding an appointment's `withWhom` in DESCRIPTION. */
        val withWhom: String,
    )

    /** What a given (profile, options) pair would put in the file. */
    data class Counts(val tasks: Int, val appointments: Int, val exams: Int) {
        fun total(): Int = tasks + appointments + exams
        /** The subset the [options] actually selects. */
        fun selected(options: Options): Int =
            (if (options.includeTasks) tasks else 0) +
                (if (options.includeAppointments) appointments else 0) +
                (if (options.includeExams) exams else 0)
    }

    /**
     * Counts exportable records for the profile. [today] excludes exams dated
     * before it.
     */
    fun counts(profile: ChildProfile, today: String): Counts = Counts(
        tasks = taskEvents(profile, UNLABELLED).size,
        appointments = appointmentEvents(profile, UNLABELLED).size,
        examEvents(profile, today, UNLABELLED).size,
    )

    /**
     * Renders the calendar. Events are emitted in a stable order (kind-agnostic
     * by date, then start, then uid) so the same input produces identical bytes
     * on every call.
     */
    fun build(
        profile: ChildProfile,
        options: Options,
        labels: Labels,
        today: String,
        dtstamp: String,
    ): String {
        val events = buildList {
            if (options.includeTasks) addAll(taskEvents(profile, labels))
            if (options.includeAppointments) addAll(appointmentEvents(profile, labels))
            if (options.includeExams) addAll(examEvents(profile, today, labels))
        }.sortedWith(
            compareBy<Event>({ it.date }, { it.startMinutes }, { it.uid })
        )

        val out = StringBuilder()
        out.line("BEGIN:VCALENDAR")
        out.line("VERSION:2.0")
        out.line("PRODID:-//SmartTimetable//Calendar Export//EN")
        out.line("CALSCALE:GREGORIAN")
        out.line("METHOD:PUBLISH")
        // The calendar name goes through escape() so that commas, semicolons and newlines in it
        // cannot break the property line.
        out.line("X-WR-CALNAME:" + escape(labels.calendarName))
        for (event in events) out.appendEvent(event, dtstamp)
        out.line("END:VCALENDAR")
        return out.toString()
    }

    /**
     * File name for the share intent. Runs of characters other than letters and
     * digits become a single underscore, leading and trailing underscores are
     * dropped, and a blank result falls back to "profile". Always `.ics`.
     */
    fun fileName(profile: ChildProfile): String {
        val safeName = profile.name
            .replace(Regex("[^\\p{L}\\p{N}]+"), "_")
            .trim('_')
        // A name made entirely of punctuation or symbols reduces to an empty string after the
        // trim, so it falls back to "profile".
        val base = safeName.ifBlank { "profile" }
        return "SmartTimetable_$base.ics"
    }

    // --- Source → Event mapping ---------------------------------------------

    /** One VEVENT, already resolved to concrete calendar values. */
    private data class Event(
        val uid: String,
        val date: String,
        val startMinutes: Int,
        val endMinutes: Int,
        val allDay: Boolean,
        val summary: String,
        val location: String?,
        val description: String?,
        val sequence: Int,
        val lastModified: Long,
    )

    /**
     * Counting only needs the number of events each mapper yields, and no label affects that
     * number. Passing empty labels therefore makes counts() agree with build() for the same
     * profile and today.
     */
    private val UNLABELLED = Labels(
        calendarName = "", duePrefix = "", workPrefix = "", examPrefix = "", withWhom = "",
    )

    /**
     * The due event and the work blocks are filtered independently. A task with no valid due date
     * can still export its valid blocks, and a task with no valid blocks still exports its due
     * date.
     */
    private fun taskEvents(profile: ChildProfile, labels: Labels): List<Event> =
        profile.tasks.filter { it.deletedAt == null && !it.isCompleted }.flatMap { task ->
            buildList {
                val due = task.dueDate
                if (due != null && IsoDate.isValid(due)) {
                    add(
                        Event(
                            uid = uid("task", task.id + "-due"),
                            date = due, startMinutes = 0, endMinutes = 0, allDay = true,
                            summary = labels.duePrefix + task.title, location = null,
                            description = task.description,
                            sequence = sequenceOf(task.revisionCounter),
                            lastModified = task.updatedAt,
                        )
                    )
                }
                for (block in task.workBlocks.orEmpty()) {
                    if (!IsoDate.isValid(block.date) ||
                        !isValidTimedRange(block.startMinutes, block.endMinutes)
                    ) continue
                    add(
                        Event(
                            uid = uid("taskblock", block.id),
                            date = block.date, startMinutes = block.startMinutes,
                            endMinutes = block.endMinutes, allDay = false,
                            summary = labels.workPrefix + task.title, location = null,
                            description = task.description,
                            sequence = sequenceOf(task.revisionCounter),
                            lastModified = task.updatedAt,
                        )
                    )
                }
            }
        }

    private fun appointmentEvents(profile: ChildProfile, labels: Labels): List<Event> =
        profile.appointments.orEmpty().filter { it.deletedAt == null }.mapNotNull { appt ->
            if (!IsoDate.isValid(appt.date) ||
                !isValidTimedRange(appt.startMinutes, appt.endMinutes)
            ) return@mapNotNull null
            val description = listOfNotNull(
                appt.withWhom?.takeIf { it.isNotBlank() }?.let { labels.withWhom + it },
                appt.notes?.takeIf { it.isNotBlank() },
            ).joinToString("\n").ifBlank { null }
            Event(
                uid = uid("appointment", appt.id),
                date = appt.date, startMinutes = appt.startMinutes, endMinutes = appt.endMinutes,
                allDay = false, summary = appt.title, location = appt.location,
                description = description,
                sequence = sequenceOf(appt.revisionCounter),
                lastModified = appt.updatedAt,
            )
        }

    private fun examEvents(
        profile: ChildProfile,
        today: String,
        labels: Labels,
    ): List<Event> = profile.exams.mapNotNull { exam ->
        val startMinutes = exam.startHour * 60 + exam.startMinute
        // Capping at 1439 keeps an exam that runs past midnight on its start date. For example, a
        // start of 23:00 (1380) with 120 minutes ends at 23:59 rather than 25:00. An exam starting
        // at 23:59 caps to an end equal to its start and is then dropped by the length check
        // below.
        val endMinutes = (startMinutes + exam.durationMinutes).coerceAtMost(LAST_MINUTE_OF_DAY)
        // Deleted, past and zero-length exams are skipped.
        if (
            exam.deletedAt != null ||
            !IsoDate.isValid(exam.date) || exam.date < today ||
            startMinutes !in 0..LAST_MINUTE_OF_DAY || exam.durationMinutes <= 0 || endMinutes <= startMinutes
        ) return@mapNotNull null
        Event(
            uid = uid("exam", exam.id),
            date = exam.date, startMinutes = startMinutes, endMinutes = endMinutes,
            allDay = false, summary = labels.examPrefix + exam.title.ifBlank { exam.subject },
            location = exam.location, description = exam.notes,
            sequence = sequenceOf(exam.revisionCounter),
            lastModified = exam.updatedAt,
        )
    }

    // --- Serialization -------------------------------------------------------

    private fun StringBuilder.appendEvent(event: Event, dtstamp: String) {
        line("BEGIN:VEVENT")
        line("UID:${event.uid}")
        // DTSTAMP is "when this record was produced". One stamp per export run,
        // not per entity, keeps the file self-consistent.
        line("DTSTAMP:$dtstamp")
        line("SEQUENCE:${event.sequence}")
        // An updatedAt of 0 or less is treated as unset, so LAST-MODIFIED is left out rather than
        // written as the 1970 epoch.
        if (event.lastModified > 0L) {
            line("LAST-MODIFIED:${UTC_STAMP.format(Instant.ofEpochMilli(event.lastModified))}")
        }
        if (event.allDay) {
            // DTEND is EXCLUSIVE for all-day events: next day, per RFC 5545.
            line("DTSTART;VALUE=DATE:${compactDate(event.date)}")
            line("DTEND;VALUE=DATE:${compactDate(nextDay(event.date))}")
        } else {
            line("DTSTART:${compactDate(event.date)}T${compactTime(event.startMinutes)}")
            // An end of 24:00 is written as midnight of the next day.
            if (event.endMinutes == MINUTES_PER_DAY) {
                line("DTEND:${compactDate(nextDay(event.date))}T000000")
            } else {
                line("DTEND:${compactDate(event.date)}T${compactTime(event.endMinutes)}")
            }
        }
        line("SUMMARY:${escape(event.summary)}")
        if (!event.location.isNullOrBlank()) line("LOCATION:${escape(event.location)}")
        if (!event.description.isNullOrBlank()) line("DESCRIPTION:${escape(event.description)}")
        line("END:VEVENT")
    }

    private fun StringBuilder.line(content: String) {
        append(fold(content)).append(CRLF)
    }

    private fun uid(kind: String, id: String): String = "$kind-$id@$UID_DOMAIN"

    /** YYYYMMDD from an ISO date. */
    private fun compactDate(date: String): String = date.replace("-", "")

    /** HHMMSS floating local time, from a minute-of-day. */
    private fun compactTime(minuteOfDay: Int): String {
        // Only the 1440 end reaches here out of range, and it is handled above. The clamp keeps
        // the formatted hour within 00 to 23.
        val m = minuteOfDay.coerceIn(0, LAST_MINUTE_OF_DAY)
        // Locale.ROOT forces ASCII digits. Some default locales format digits in other scripts,
        // which would corrupt the timestamp. For example, 545 minutes gives "090500".
        return "%02d%02d00".format(Locale.ROOT, m / 60, m % 60)
    }

    /**
     * This relies on the date having already passed IsoDate.isValid. LocalDate.parse throws on
     * anything else and handles rolling over month and year ends.
     */
    private fun nextDay(date: String): String = LocalDate.parse(date).plusDays(1).toString()

    /** TEXT escaping (RFC 5545 §3.3.11). Order matters: backslash first. */
    private fun escape(value: String): String = value
        .replace("\\", "\\\\")
        .replace(";", "\\;")
        .replace(",", "\\,")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n")

    /**
     * Folds at [FOLD_LIMIT_OCTETS] (RFC 5545 §3.1). Measured in UTF-8 *bytes*,
     * never code units: the limit is an octet count and Greek text is two bytes
     * per char. Early exit on ASCII-and-short keeps the common case free.
     */
    private fun fold(line: String): String {
        // The character count equals the byte count only when the line is all ASCII, so both
        // checks are needed. A short line with any non-ASCII character still takes the
        // byte-by-byte path.
        if (line.length <= FOLD_LIMIT_OCTETS && isAscii(line)) return line
        val builder = StringBuilder()
        var octets = 0
        var index = 0
        while (index < line.length) {
            val codePoint = line.codePointAt(index)
            val charCount = Character.charCount(codePoint)
            val piece = line.substring(index, index + charCount)
            val pieceOctets = piece.toByteArray(Charsets.UTF_8).size
            // Once a piece would push the line past 75 octets, a CRLF plus one space is inserted
            // and the count restarts at 1, because that leading space counts toward the next
            // line's 75 octets. Cutting only between whole code points keeps every multi-byte
            // UTF-8 sequence intact.
            if (octets + pieceOctets > FOLD_LIMIT_OCTETS) {
                builder.append(CRLF).append(' ')
                // The continuation space is already one octet of the new line, so the count starts
                // at 1 rather than 0.
                octets = 1
            }
            builder.append(piece)
            octets += pieceOctets
            index += charCount
        }
        return builder.toString()
    }

    private fun isAscii(value: String): Boolean = value.all { it.code < 128 }

    /** Clamps a revision counter into SEQUENCE's non-negative Int range. */
    private fun sequenceOf(revisionCounter: Long): Int =
        revisionCounter.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    /** A time span is usable only if it is non-empty and inside one day. */
    private fun isValidTimedRange(startMinutes: Int, endMinutes: Int): Boolean =
        startMinutes >= 0 && startMinutes < endMinutes && endMinutes <= MINUTES_PER_DAY

    private const val CRLF = "\r\n"
    private const val FOLD_LIMIT_OCTETS = 75
    private const val MINUTES_PER_DAY = 24 * 60
    private const val LAST_MINUTE_OF_DAY = MINUTES_PER_DAY - 1

    private const val UID_DOMAIN = "smarttimetable.app"

    /** `yyyyMMddTHHmmssZ` — UTC, the only form LAST-MODIFIED has. */
    private val UTC_STAMP: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withLocale(Locale.ROOT).withZone(ZoneOffset.UTC)
}
