/*
 * Builds labels for failed gateway calls. route keeps an exact path only when it is on a fixed
 * allowlist and otherwise substitutes /api/ plus the feature. cloudflareAttributes copies two
 * Cloudflare error headers, for status 530 only, and only when each is 1 to 32 letters, digits,
 * underscores, dots or hyphens.
 */
package com.draneren.smarttimetable.observability

import kotlin.text.Regex

internal object GatewayFailureDiagnostics {
    private val knownPaths = setOf(
        "/api/user/license-status",
        "/api/user/force-logout-status",
        "/api/user/devices",
        "/api/user/devices/force-logout",
        "/api/user/device-label",
        "/api/user/security-bootstrap"
    )
    private val diagnosticValue = Regex("[A-Za-z0-9_.-]{1,32}")

    fun route(method: String, encodedPath: String, feature: String): String {
        // For example, GET with /api/user/devices/7 and feature devices yields GET /api/devices.
        val path = encodedPath.takeIf { it in knownPaths } ?: "/api/$feature"
        return "$method $path"
    }

    fun cloudflareAttributes(status: Int, header: (String) -> String?): Map<String, String> {
        if (status != 530) return emptyMap()
        return buildMap {
            header("cf-error-type")
                ?.takeIf(diagnosticValue::matches)
                ?.let { put("cf_error_type", it) }
            header("cf-error-origin")
                ?.takeIf(diagnosticValue::matches)
                ?.let { put("cf_error_origin", it) }
        }
    }
}
