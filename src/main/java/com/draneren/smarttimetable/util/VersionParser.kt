package com.draneren.smarttimetable.util

import com.draneren.smarttimetable.data.model.AppLicenseInfo
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Parses the app's full version string, "major.minor.patch-yyyyMMddHHmmss"
 * (e.g. "5.6.33-20260925093519"): the semantic version, then the build
 * timestamp in UTC, as BuildConfig.BUILD_TIMESTAMP holds it.
 */
object VersionParser {

    private const val TIMESTAMP_PATTERN = "yyyyMMddHHmmss"
    private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

    data class ParsedVersion(
        val major: Int,
        val minor: Int,
        val patch: Int,
        /** "" when the string carries no build timestamp. */
        val buildTimestamp: String,
        /** "yyyy-MM-dd HH:mm" UTC, or "" when there is no readable timestamp. */
        val buildDateDisplay: String,
        /** Days a build stays current, the licence's app-update validity. */
        val gracePeriodDays: Int,
    )

    /** Missing or non-numeric version parts read as 0. */
    fun parse(fullVersion: String): ParsedVersion {
        /**
         * Example: "5.6.33-20260925093519" gives "5.6.33" and "20260925093519". With no '-', the
         * timestamp is "".
         */
        val version = fullVersion.trim().substringBefore('-')
        val timestamp = fullVersion.trim().substringAfter('-', "")
        /**
         * Example: "5.x" gives [5, 0]. Parts after the patch are ignored.
         */
        val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
        return ParsedVersion(
            major = parts.getOrElse(0) { 0 },
            minor = parts.getOrElse(1) { 0 },
            patch = parts.getOrElse(2) { 0 },
            buildTimestamp = timestamp,
            buildDateDisplay = buildTimeMillis(timestamp)?.let { millis ->
                utcFormat("yyyy-MM-dd HH:mm").format(millis)
            }.orEmpty(),
            gracePeriodDays = AppLicenseInfo().appUpdateValidDays,
        )
    }

    /**
     * Whole days from [buildTimestamp] to now; 0 for an unreadable timestamp or a
     * clock set before the build.
     */
    fun daysSinceBuild(buildTimestamp: String): Long {
        val built = buildTimeMillis(buildTimestamp) ?: return 0L
        // Integer division rounds down: 47 hours is 1 day.
        return ((System.currentTimeMillis() - built) / DAY_MILLIS).coerceAtLeast(0L)
    }

    private fun buildTimeMillis(timestamp: String): Long? {
        // Anything but exactly 14 digits is rejected before parsing. The non-lenient parse then
        // rejects impossible dates such as month 13.
        if (timestamp.length != TIMESTAMP_PATTERN.length || !timestamp.all(Char::isDigit)) return null
        return try {
            utcFormat(TIMESTAMP_PATTERN).apply { isLenient = false }.parse(timestamp)?.time
        } catch (_: ParseException) {
            null
        }
    }

    /** A new formatter per call, since SimpleDateFormat is not thread-safe. */
    private fun utcFormat(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
