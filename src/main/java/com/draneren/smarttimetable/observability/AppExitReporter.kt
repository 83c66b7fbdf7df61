/*
 * Reports ANR exits recorded by the system since the last report, on Android R and later, as
 * critical app_crash failures through ReliabilityReporter. reportRecentAnrs keeps ANRs newer than
 * a timestamp held in a private SharedPreferences file. It classifies each one by its description
 * or, when that is generic, by the Subject line of its trace, then advances that timestamp. The
 * same file remembers when the current version code was first seen, so each exit can be tagged by
 * version.
 */
package com.draneren.smarttimetable.observability

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.Locale

object AppExitReporter {
    const val FEATURE = "app_exit"
    private const val PREFS = "reliability_preferences"
    private const val KEY_LAST_EXIT_AT = "last_reported_exit_at"
    private const val KEY_VERSION_CODE = "exit_attribution_version_code"
    private const val KEY_VERSION_FIRST_SEEN_AT = "exit_attribution_version_first_seen_at"
    /**
     * At most this many ANRs are reported per call. Older unreported ones beyond it are skipped
     * for good, because the stored timestamp moves past them.
     */
    private const val MAX_PER_LAUNCH = 5
    /**
     * Passed as the maximum count to getHistoricalProcessExitReasons, where 0 asks for every
     * record the system still keeps.
     */
    private const val HISTORY_DEPTH = 0
    private const val USER_CLOSED = "user request after error"
    private const val ANR_USER_CLOSED = "anr_user_closed"
    private const val ANR_OTHER = "anr_other"
    private const val ANR_UNSPECIFIED = "anr_unspecified"

    fun reportRecentAnrs(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        // runCatching is inline, so the bare returns below leave reportRecentAnrs itself. Any
        // exception, including one from recordFailure, is swallowed, and the stored timestamp is
        // then not advanced.
        runCatching {
            val appContext = context.applicationContext
            if (!ReliabilityReporter.isEnabled(appContext)) {
                return
            }
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Called before exits are read, so on the first run of a new version code the
            // first-seen time is now and older ANRs count as earlier_version.
            val versionFirstSeenAt = rememberVersionFirstSeen(appContext, prefs)
            val lastReportedAt = prefs.getLong(KEY_LAST_EXIT_AT, 0L)
            val manager = appContext.getSystemService(ActivityManager::class.java)
                ?: return
            // Pid 0 requests exits of all the package's processes. Example: seven new ANRs at
            // t1..t7 give t3..t7 in ascending order, and t7 is stored afterwards.
            val anrs = manager
                .getHistoricalProcessExitReasons(appContext.packageName, 0, HISTORY_DEPTH)
                .asSequence()
                .filter { it.reason == ApplicationExitInfo.REASON_ANR }
                .filter { it.timestamp > lastReportedAt }
                .sortedBy { it.timestamp }
                .toList()
                .takeLast(MAX_PER_LAUNCH)
            if (anrs.isEmpty()) {
                return
            }

            anrs.forEach { exit ->
                ReliabilityReporter.recordFailure(
                    eventType = ReliabilityContract.EVENT_APP_CRASH,
                    feature = FEATURE,
                    reasonCode = reasonCodeForExit(exit.description) { readTraceSubject(exit) },
                    severity = "critical",
                    attributes = mapOf(
                        "exit_at" to exit.timestamp.toString(),
                        "state" to importanceLabel(exit.importance),
                        "outcome" to attribution(exit.timestamp, versionFirstSeenAt)
                    )
                )
            }
            // The list is sorted ascending, so last() is the newest timestamp; apply writes
            // asynchronously.
            prefs.edit().putLong(KEY_LAST_EXIT_AT, anrs.last().timestamp).apply()
        }
    }

    private const val SUBJECT_SEARCH_LINES = 40

    /** Reads only the short "Subject:" line near the head of the trace; null if unavailable. */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun readTraceSubject(exit: ApplicationExitInfo): String? = runCatching {
        // use closes the stream and useLines closes the reader. subjectOf stops after at most 40
        // lines, and any I/O error becomes null through runCatching.
        exit.traceInputStream?.use { stream ->
            stream.bufferedReader().useLines { lines -> subjectOf(lines) }
        }
    }.getOrNull()

    /**
     * A generic system description cannot say which component blocked.
     * When it is generic, recover the stuck-thread "Subject:" from the trace to classify more precisely.
     * The trace argument is lazy so the common specific-description path never touches the trace file.
     */
    internal fun reasonCodeForExit(description: String?, traceSubject: () -> String?): String {
        val fromDescription = reasonCodeForDescription(description)
        // Only the two generic codes fall through to the trace. For example, Input dispatching
        // timed out returns anr_input_dispatch without opening it.
        if (fromDescription != ANR_OTHER && fromDescription != ANR_UNSPECIFIED) {
            return fromDescription
        }
        val subject = traceSubject()?.takeIf { it.isNotBlank() }
        // A non-blank subject decides the result even when it is itself generic (anr_other), so
        // the user-closed check below then never runs.
        if (subject != null) {
            return reasonCodeForDescription(subject)
        }
        // No specific phrase anywhere: a user-closed wait is reported separately from generic ANR.
        return if ((description ?: "").lowercase(Locale.US).contains(USER_CLOSED)) {
            ANR_USER_CLOSED
        } else {
            fromDescription
        }
    }

    /** Returns the first "Subject:" value within the trace's leading lines, or null if absent. */
    internal fun subjectOf(traceLines: Sequence<String>): String? = traceLines
        .take(SUBJECT_SEARCH_LINES)
        .map { it.trim() }
        .firstOrNull { it.startsWith("Subject:") }
        ?.removePrefix("Subject:")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    internal fun reasonCodeForDescription(description: String?): String {
        val normalized = (description ?: "").lowercase(Locale.US)
        // Checks run in order and the first match wins. Input is lowercased with Locale.US, so
        // Broadcast of Intent { act=X } gives anr_broadcast, and null or blank input gives
        // anr_unspecified.
        return when {
            normalized.isBlank() -> ANR_UNSPECIFIED
            normalized.contains("input dispatching") -> "anr_input_dispatch"
            normalized.contains("broadcast of intent") -> "anr_broadcast"
            normalized.contains("executing service") -> "anr_service"
            normalized.contains("contentprovider") -> "anr_content_provider"
            normalized.contains("jobservice") || normalized.contains("job scheduler") -> "anr_job"
            else -> ANR_OTHER
        }
    }

    /** Bucket the ANR by which app version was running when the system recorded it. */
    internal fun attribution(exitAt: Long, versionFirstSeenAt: Long): String =
        if (exitAt >= versionFirstSeenAt) "same_version" else "earlier_version"

    private fun rememberVersionFirstSeen(context: Context, prefs: SharedPreferences): Long {
        val currentVersion = currentVersionCode(context)
        // A matching stored version code returns the saved first-seen time. Otherwise the new code
        // and the current time are stored, and now is returned.
        if (prefs.getLong(KEY_VERSION_CODE, -1L) == currentVersion) {
            return prefs.getLong(KEY_VERSION_FIRST_SEEN_AT, 0L)
        }
        val now = System.currentTimeMillis()
        prefs.edit()
            .putLong(KEY_VERSION_CODE, currentVersion)
            .putLong(KEY_VERSION_FIRST_SEEN_AT, now)
            .apply()
        return now
    }

    private fun currentVersionCode(context: Context): Long = runCatching {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28, while earlier releases only have the int
        // versionCode. Any lookup failure yields -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }.getOrDefault(-1L)

    /**
     * Unlisted importance values, such as gone, map to other.
     */
    private fun importanceLabel(importance: Int): String = when (importance) {
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "foreground_service"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "perceptible"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "cached"
        else -> "other"
    }
}
