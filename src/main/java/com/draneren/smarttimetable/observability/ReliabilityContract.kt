/*
 * Defines event type names and the fixed set of categories the server accepts, and maps each
 * client event type onto one of them. It also holds length limits and allowed network type values
 * as constants.
 */
package com.draneren.smarttimetable.observability

object ReliabilityContract {
    const val EVENT_APP_CRASH = "app_crash"
    const val EVENT_API_FAILURE = "api_failure"
    const val EVENT_BACKGROUND_FAILURE = "background_failure"
    const val EVENT_STORAGE_FAILURE = "storage_failure"
    const val EVENT_SECURITY_FAILURE = "security_failure"
    const val SERVER_UNKNOWN = "unknown"

    private val PASS_THROUGH = setOf(
        EVENT_APP_CRASH,
        EVENT_BACKGROUND_FAILURE,
        EVENT_STORAGE_FAILURE,
        EVENT_SECURITY_FAILURE
    )

    /**
     * Six values: the four pass-through events plus api_error and unknown, so every result of
     * serverCategoryFor is in this set.
     */
    val SERVER_CATEGORIES = PASS_THROUGH + setOf(
        "api_error",
        SERVER_UNKNOWN
    )

    val NETWORK_TYPES = setOf("wifi", "4g", "3g", "unknown")

    const val MAX_ERROR_MESSAGE = 160
    const val MAX_ERROR_DETAILS = 16_000
    const val MAX_DEVICE_ID = 64

    /** API failures collapse to "api_error"; fixed categories pass through; anything else becomes "unknown". */
    fun serverCategoryFor(eventType: String): String = when (eventType) {
        // For example, api_failure becomes api_error, storage_failure stays as it is, and any
        // other string becomes unknown.
        EVENT_API_FAILURE -> "api_error"
        in PASS_THROUGH -> eventType
        else -> SERVER_UNKNOWN
    }
}
