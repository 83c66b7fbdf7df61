package com.draneren.smarttimetable.data.local

import android.content.Context

import com.draneren.smarttimetable.util.VersionParser

/**
 * AppInfo — Read-only app metadata.
 */
class AppInfo(context: Context) {

    // Versioning — see VersionParser
    val fullVersion: String = "5.6.33-20260925093519"
    /**
     * Parsed once when the object is built. The accessors below read this result instead of
     * parsing again.
     */
    val parsed: VersionParser.ParsedVersion = VersionParser.parse(fullVersion)

    // Derived convenience accessors — delegate to ParsedVersion, no duplicate parsing
    val versionName: String        get() = "${parsed.major}.${parsed.minor}.${parsed.patch}"
    val buildTimestamp: String     get() = parsed.buildTimestamp
    val buildDateDisplay: String   get() = parsed.buildDateDisplay
    val gracePeriodDays: Int       get() = parsed.gracePeriodDays
    val versionCodeNumber: Int = 51533
    val releaseStatus: String = "Targeted device logout"
    val securityRevision: String = "Master device ends one attached session; admin per-device force logout"

    // ---- Fixed identity ----
    val developerName: String = "Jordan Sample"
    val developmentLocation: String = "Angola"
    val organisation: String = "sample-org.example"

    // ---- Technical ----
    val targetSDK: Int = 36
    val minSDK: Int = 26
    val compileSdk: Int = 36

    /** Days elapsed since the build timestamp — delegated to VersionParser. */
    val daysSinceBuild: Long get() = VersionParser.daysSinceBuild(buildTimestamp)

    /** True if within the grace period window. */
    val isWithinGracePeriod: Boolean get() = daysSinceBuild <= gracePeriodDays
}
