package com.draneren.smarttimetable.observability

/**
 * Central reliability policy for HTTP failure triage.
 *
 * Some statuses are control signals rather than unexpected failures and are not reported.
 */
internal object HttpFailurePolicy {
    /** Statuses treated as expected on every route. */
    private val EXPECTED = setOf(401, 409)

    /** Statuses treated as expected for one specific route only. */
    private val EXPECTED_ON_ROUTE = mapOf("GET /api/user/devices" to setOf(403))

    /** Client-side contract/request failures; reported with high severity like server errors. */
    private val CONTRACT_FAILURES = setOf(400, 404, 413, 415, 422)

    fun shouldReport(code: Int, route: String? = null): Boolean {
        // A null or unlisted route adds no route-specific exemptions, so 403 is reported
        // everywhere except device listing.
        return code >= 400 && code !in EXPECTED && code !in EXPECTED_ON_ROUTE[route].orEmpty()
    }

    fun severityFor(code: Int): String {
        // Statuses 400 to 499 outside the contract set, such as 403 or 429, get medium severity.
        return if (code >= 500 || code in CONTRACT_FAILURES) "high" else "medium"
    }
}
