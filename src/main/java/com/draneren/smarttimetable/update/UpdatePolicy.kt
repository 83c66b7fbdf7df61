/*
 * Decides when postponing an update stops being allowed and whether an offered update may be used.
 * An update qualifies only if it has a higher version code, an x.y.z version name, a URL that
 * passes trustedUrl and a well-formed checksum.
 */
package com.draneren.smarttimetable.update

import com.draneren.smarttimetable.data.network.models.UpdateInfo
import java.net.URI

/**
 * Pure validation and escalation rules for updates.
 */
object UpdatePolicy {
    const val MAX_POSTPONEMENTS = 3

    fun required(postponements: Int): Boolean = postponements >= MAX_POSTPONEMENTS

    /**
     * Negative counts are treated as 0 and the result caps at MAX_POSTPONEMENTS: 0 gives 1 and 3
     * stays 3, so required turns true after the third postponement.
     */
    fun nextPostponement(count: Int): Int = (count.coerceAtLeast(0) + 1).coerceAtMost(MAX_POSTPONEMENTS)

    fun trustedUrl(value: String): Boolean = try {
        val uri = URI(value)
        uri.scheme == "https" &&
            uri.host in setOf("downloads.example", "www.downloads.example") &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            uri.fragment == null
    } catch (_: Throwable) {
        false
    }

    fun usable(update: UpdateInfo, installedCode: Int): Boolean =
        update.versionCode > installedCode &&
            update.versionName.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) &&
            trustedUrl(update.downloadUrl) &&
            SHA256Verifier.isValidHash(update.checksum)
}
